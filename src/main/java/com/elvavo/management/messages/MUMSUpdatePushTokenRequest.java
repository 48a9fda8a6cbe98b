/*
 * Message carrying one MUMSPushToken object together with the base request fields. Jackson names
 * it in "@type" with the value on the class.
 */
package com.elvavo.management.messages;

import com.elvavo.management.messages.dto.MUMSPushToken;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * Registers the device's push token.
 */
@JsonTypeName("UpdatePushTokenRequest")
public class MUMSUpdatePushTokenRequest extends MUMSRequest {

    /**
     * A single object, not a collection; the JSON property is named pushTokens after the getter.
     */
    private MUMSPushToken pushTokens;

    public MUMSPushToken getPushTokens() {
        return pushTokens;
    }

    public void setPushTokens(MUMSPushToken pushTokens) {
        this.pushTokens = pushTokens;
    }

    @Override
    public String toString() {
        // Logs the token object through its own toString.
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("username", username)
                .add("carrierName", carrierName)
                .add("pushTokens", pushTokens)
                .toString();
    }
}
