/*
 * Carries a recommendations query: the common request fields inherited from MUMSRequest plus one
 * device identifier, serialized under the Jackson type name GetRecommendationsRequest.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * Asks the search service for recommended users.
 */
@JsonTypeName("GetRecommendationsRequest")
public class MUSSGetRecommendationsRequest extends MUMSRequest {

    /**
     * Null until set, and nothing here checks it.
     */
    private String deviceIdentifier;

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    @Override
    public String toString() {
        // Reads requestId, username and carrierName straight from the superclass fields, so those
        // fields must stay visible to this package.
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("username", username)
                .add("carrierName", carrierName)
                .add("deviceIdentifier", deviceIdentifier)
                .toString();
    }
}
