/*
 * Pairs a supported SocialNetworkType with the application id registered for it on that network.
 */
package com.elvavo.management.messages.dto;

import com.elvavo.management.messages.enums.SocialNetworkType;
import com.google.common.base.MoreObjects;

/**
 * A social network the application supports.
 */
public class MUMSSocialNetwork {

    /**
     * Null until set; with Jackson's default enum handling it travels as the constant's name, such
     * as FACEBOOK.
     */
    private SocialNetworkType type;
    /**
     * A string as given, null until set.
     */
    private String applicationId;

    public SocialNetworkType getType() {
        return type;
    }

    public void setType(SocialNetworkType type) {
        this.type = type;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("type", type)
                .add("applicationId", applicationId)
                .toString();
    }
}
