/*
 * One recommended user, named by username and carrierName, with the reason for the recommendation,
 * verified and promoted flags, optional free text and the user's attributes. The nested Reason
 * enum lists the recognised reasons, and toString prints all seven fields.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;
import java.util.Collection;

/**
 * A user the search service recommends, with the reason.
 */
public class UserRecommendation {

    private String username;
    private String carrierName;
    /**
     * Null when not set; Jackson by default writes and reads it as the constant name, such as
     * ADDRESS_BOOK.
     */
    private Reason reason;
    private boolean verified;
    /**
     * Both flags are primitive booleans defaulting to false; promoted is set on its own, and
     * nothing here ties it to Reason.PROMOTED.
     */
    private boolean promoted;
    /**
     * Free text, null when absent; nothing here parses it.
     */
    private String additionalInformation;
    private Collection<MUMSAttribute> attributes;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public Reason getReason() {
        return reason;
    }

    public void setReason(Reason reason) {
        this.reason = reason;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public boolean isPromoted() {
        return promoted;
    }

    public void setPromoted(boolean promoted) {
        this.promoted = promoted;
    }

    public String getAdditionalInformation() {
        return additionalInformation;
    }

    public void setAdditionalInformation(String additionalInformation) {
        this.additionalInformation = additionalInformation;
    }

    public Collection<MUMSAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(Collection<MUMSAttribute> attributes) {
        this.attributes = attributes;
    }

    /**
     * Renaming or removing a constant changes the names on the wire, and Jackson by default
     * rejects a name it does not know.
     */
    public enum Reason {
        ADDRESS_BOOK, SOCIAL_GRAPH, PROMOTED, LOCATION, OTHER
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("username", username)
                .add("carrierName", carrierName)
                .add("reason", reason)
                .add("verified", verified)
                .add("promoted", promoted)
                .add("additionalInformation", additionalInformation)
                .add("attributes", attributes)
                .toString();
    }
}
