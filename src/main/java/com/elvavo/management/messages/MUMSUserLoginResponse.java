/*
 * Reply message grouping several separately typed parts next to the base requestId: a credit
 * object, a provisioning object, a RateTable, two etag strings and three more strings. All are
 * plain fields with no checks, so any part the server leaves out stays null after Jackson reads
 * the JSON. The "@type" value in JSON is the name on the class, letting a reader of the base type
 * build this class.
 */
package com.elvavo.management.messages;

import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSCreditInformation;
import com.elvavo.management.messages.dto.RateTable;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * Login reply: credit, provisioning, rates and the renewed verify capabilities.
 */
@JsonTypeName("UserLoginResponse")
public class MUMSUserLoginResponse extends MUMSResponse {

    /**
     * Fixed so Java serialization of this reply does not depend on a computed version id.
     */
    private static final long serialVersionUID = 1L;

    private MUMSCreditInformation creditInfo;
    private MUMSApplicationProvisionalInformation provisionalInformation;
    private RateTable rateTable;
    /**
     * Kept as strings; nothing here compares or parses the two etags, and null means the value was
     * not set.
     */
    private String chargingRateEtag;
    private String exchangeRateEtag;
    /**
     * Property names follow the getters, so the JSON key is spelled capabilites exactly as here,
     * and renaming the getter would change the key.
     */
    private String capabilites;
    private String capsig;
    /**
     * A string, not a date type; any parsing is left to the reader.
     */
    private String expires;

    public MUMSCreditInformation getCreditInfo() {
        return creditInfo;
    }

    public void setCreditInfo(MUMSCreditInformation creditInfo) {
        this.creditInfo = creditInfo;
    }

    public MUMSApplicationProvisionalInformation getProvisionalInformation() {
        return provisionalInformation;
    }

    public void setProvisionalInformation(MUMSApplicationProvisionalInformation provisionalInformation) {
        this.provisionalInformation = provisionalInformation;
    }

    public RateTable getRateTable() {
        return rateTable;
    }

    public void setRateTable(RateTable rateTable) {
        this.rateTable = rateTable;
    }

    public String getChargingRateEtag() {
        return chargingRateEtag;
    }

    public void setChargingRateEtag(String chargingRateEtag) {
        this.chargingRateEtag = chargingRateEtag;
    }

    public String getExchangeRateEtag() {
        return exchangeRateEtag;
    }

    public void setExchangeRateEtag(String exchangeRateEtag) {
        this.exchangeRateEtag = exchangeRateEtag;
    }

    public String getCapabilites() {
        return capabilites;
    }

    public void setCapabilites(String capabilites) {
        this.capabilites = capabilites;
    }

    public String getCapsig() {
        return capsig;
    }

    public void setCapsig(String capsig) {
        this.capsig = capsig;
    }

    public String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    @Override
    public String toString() {
        // Prints every field, including nested objects through their own toString.
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("creditInfo", creditInfo)
                .add("provisionalInformation", provisionalInformation)
                .add("rateTable", rateTable)
                .add("chargingRateEtag", chargingRateEtag)
                .add("exchangeRateEtag", exchangeRateEtag)
                .add("capabilites", capabilites)
                .add("capsig", capsig)
                .add("expires", expires)
                .toString();
    }
}
