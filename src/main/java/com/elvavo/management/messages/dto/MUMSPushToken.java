/*
 * Groups a device's push tokens, with one MUMSPushTokenValue slot for each push service, JPUSH and
 * GCM.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;

/**
 * The device's push tokens by push service.
 */
public class MUMSPushToken {

    /**
     * Either slot may be null when the device has no token for that service.
     */
    private MUMSPushTokenValue JPUSH;
    private MUMSPushTokenValue GCM;

    public MUMSPushTokenValue getJPUSH() {
        return JPUSH;
    }

    public void setJPUSH(MUMSPushTokenValue JPUSH) {
        this.JPUSH = JPUSH;
    }

    public MUMSPushTokenValue getGCM() {
        return GCM;
    }

    public void setGCM(MUMSPushTokenValue GCM) {
        this.GCM = GCM;
    }

    public MUMSPushToken() {
    }

    /**
     * Argument order is JPUSH first, then GCM; swapping them files each token under the wrong
     * service.
     */
    public MUMSPushToken(MUMSPushTokenValue jpush, MUMSPushTokenValue gcm) {
        this.JPUSH = jpush;
        this.GCM = gcm;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("JPUSH", JPUSH)
                .add("GCM", GCM)
                .toString();
    }
}
