/*
 * Data holder for a store item that the server reports as applied to the user, filled by Jackson
 * through its setters. The annotation makes Jackson ignore JSON properties the class does not
 * declare, so extra server fields do not break parsing. toString reports the transaction, item,
 * consumable flag, product and purchase time.
 */
package com.elvavo.channel.packet.store.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.MoreObjects;

import java.util.Collection;
import java.util.Map;

/**
 * A store item the user owns or was given (a gift): the transaction and the item.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ServerApplying {

    private String transactionId;
    private String item;
    /**
     * A primitive, so it reads false when the JSON omits it.
     */
    private boolean consumable;
    /**
     * Jackson matches the product text to an enum constant by name, for example "voice_sticker".
     */
    private ServerItem.Product product;
    /**
     * Keyed by language; null when the JSON carries no name.
     */
    private Map<String, String> name;
    private String icon;
    private Collection<String> categories;
    /**
     * Kept as the raw string from the JSON and not parsed into a date.
     */
    private String purchaseTimestamp;

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getItem() {
        return item;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public boolean isConsumable() {
        return consumable;
    }

    public void setConsumable(boolean consumable) {
        this.consumable = consumable;
    }

    public ServerItem.Product getProduct() {
        return product;
    }

    public void setProduct(ServerItem.Product product) {
        this.product = product;
    }

    /**
     * The item's name by language.
     */
    public Map<String, String> getName() {
        return name;
    }

    public void setName(Map<String, String> name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Collection<String> getCategories() {
        return categories;
    }

    public void setCategories(Collection<String> categories) {
        this.categories = categories;
    }

    public String getPurchaseTimestamp() {
        return purchaseTimestamp;
    }

    public void setPurchaseTimestamp(String purchaseTimestamp) {
        this.purchaseTimestamp = purchaseTimestamp;
    }

    @Override
    public String toString() {
        // The name, icon and categories fields are left out of the text.
        return MoreObjects.toStringHelper(this)
                .add("transactionId", transactionId)
                .add("item", item)
                .add("consumable", consumable)
                .add("product", product)
                .add("purchaseTimestamp", purchaseTimestamp)
                .toString();
    }
}
