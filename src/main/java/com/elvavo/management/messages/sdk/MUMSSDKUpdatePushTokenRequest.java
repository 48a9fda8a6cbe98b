/*
 * SDK request registering a device's push tokens for a source network; it adds the network id and
 * a MUMSPushToken to the common request fields and is named SDKUpdatePushTokenRequest for Jackson.
 */
package com.elvavo.management.messages.sdk;

import com.elvavo.management.messages.MUMSRequest;
import com.elvavo.management.messages.dto.MUMSPushToken;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * SDK-mode push token registration.
 */
@JsonTypeName("SDKUpdatePushTokenRequest")
public class MUMSSDKUpdatePushTokenRequest extends MUMSRequest {

    private String sourceNetworkId;
    /**
     * Either service slot inside may be null, so a request can carry just one token.
     */
    private MUMSPushToken pushTokens;

    public String getSourceNetworkId() {
        return sourceNetworkId;
    }

    public void setSourceNetworkId(String sourceNetworkId) {
        this.sourceNetworkId = sourceNetworkId;
    }

    public MUMSPushToken getPushTokens() {
        return pushTokens;
    }

    public void setPushTokens(MUMSPushToken pushTokens) {
        this.pushTokens = pushTokens;
    }

    @Override
    public String toString() {
        // Uses requestId, applicationKey and deviceId inherited from MUMSRequest, which must stay
        // visible outside that class's package.
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("applicationKey", applicationKey)
                .add("deviceId", deviceId)
                .add("sourceNetworkId", sourceNetworkId)
                .add("pushTokens", pushTokens)
                .toString();
    }
}
