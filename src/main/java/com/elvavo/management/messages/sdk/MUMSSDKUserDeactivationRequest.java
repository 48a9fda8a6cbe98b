/*
 * SDK request to deactivate the user of a device, adding only a source network id to the common
 * request fields.
 */
package com.elvavo.management.messages.sdk;

import com.elvavo.management.messages.MUMSRequest;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * SDK-mode deactivation of the device's user.
 */
@JsonTypeName("SDKUserDeactivationRequest")
public class MUMSSDKUserDeactivationRequest extends MUMSRequest {

    /**
     * Null until set; nothing here checks it.
     */
    private String sourceNetworkId;

    public String getSourceNetworkId() {
        return sourceNetworkId;
    }

    public void setSourceNetworkId(String sourceNetworkId) {
        this.sourceNetworkId = sourceNetworkId;
    }

    @Override
    public String toString() {
        // Prints requestId, applicationKey and deviceId from MUMSRequest before the network id.
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("applicationKey", applicationKey)
                .add("deviceId", deviceId)
                .add("sourceNetworkId", sourceNetworkId)
                .toString();
    }
}
