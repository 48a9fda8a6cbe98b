package com.m800.sdk.chat.custom;

import com.m800.sdk.chat.IM800ChatRoom;

import java.util.Map;

/**
 * An interface that contains the property of custom chat room.
 */
public interface IM800CustomChatRoom extends IM800ChatRoom {

    /**
     * Get all custom attributes.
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
     * Add a custom attribute.
     * Notice: 1. Predefined value will be overwritten if you add attributes with these keys.
     *         2. You should not set empty or null key/value to server.
     * @param key Attribute key.
     * @param value Attribute value.
     */
    void setCustomAttribute(String key, String value);
}
