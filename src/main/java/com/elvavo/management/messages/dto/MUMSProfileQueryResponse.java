/*
 * Result for one user of a profile query: the user named by username and carrierName, and that
 * user's attributes as name and value pairs.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;
import java.util.Collection;

/**
 * The profile attributes returned for one queried user.
 */
public class MUMSProfileQueryResponse {

    /**
     * Both identifying fields are null until set; together they name the queried user.
     */
    private String username;
    private String carrierName;
    /**
     * May be null or empty; the setter keeps the caller's collection and the getter hands the same
     * one back, so callers share it.
     */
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

    public Collection<MUMSAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(Collection<MUMSAttribute> attributes) {
        this.attributes = attributes;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("username", username)
                .add("carrierName", carrierName)
                .add("attributes", attributes)
                .toString();
    }
}
