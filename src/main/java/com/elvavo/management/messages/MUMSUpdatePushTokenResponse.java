/*
 * Reply message returning one MUMSPushToken object alongside the base requestId. Its JSON gets the
 * class's type name under "@type".
 */
package com.elvavo.management.messages;

import com.elvavo.management.messages.dto.MUMSPushToken;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * The push tokens the server now holds for the device.
 */
@JsonTypeName("UpdatePushTokenResponse")
public class MUMSUpdatePushTokenResponse extends MUMSResponse {

    /**
     * Pinned serialization version for this reply class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Same MUMSPushToken type and property name as in the push token request class.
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
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("pushTokens", pushTokens)
                .toString();
    }
}
