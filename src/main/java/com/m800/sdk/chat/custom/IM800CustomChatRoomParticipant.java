package com.m800.sdk.chat.custom;

import com.m800.sdk.chat.IM800ChatRoomParticipant;

import java.util.Map;

/**
 * A interface that contains the property of custom chat room participant.
 *
 */
public interface IM800CustomChatRoomParticipant extends IM800ChatRoomParticipant {

    /**
     * Get ID of the participant.
     * @return participant ID
     */
    String getParticipantId();

    /**
     * Get all custom attributes custom chat room participant.
     * @return  A map contains all key-value pair of the custom attributes.
     */
    Map<String, String> getCustomAttributes();

    /**
     * Get value of the custom attribute.
     * @param key Attribute key.
     * @return The value of this attribute. Null will be returned if this attribute doesn't exist.
     */
    String getCustomAttribute(String key);

    /**
     * Set custom attribute of the custom chat room participant.
     * Notice: 1. Predefined value will be overwritten if you add attributes with these keys.
     *         2. You should not set empty or null key/value to server.
     * @param key Attribute key.
     * @param value Attribute value.
     */
    void setCustomAttribute(String key, String value);
}
