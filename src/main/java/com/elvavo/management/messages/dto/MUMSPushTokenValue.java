/*
 * Pairs one push token string with the time of its registration, both kept as strings.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;

/**
 * One push token with the time it was registered.
 */
public class MUMSPushTokenValue {

    private String token;
    /**
     * Stored as text, not parsed; its format is whatever the sender wrote, and comparing two
     * values orders them as strings.
     */
    private String timestamp;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public MUMSPushTokenValue() {
    }

    /**
     * Neither argument is checked, and null is stored as is.
     */
    public MUMSPushTokenValue(String token, String timestamp) {
        this.token = token;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("token", token)
                .add("timestamp", timestamp)
                .toString();
    }
}
