/*
 * Adds a long timestamp to a chat message.
 */
package com.m800.sdk.chat;

public interface TimedChatMessage extends IM800ChatMessage {
    public long getTimestamp();
}
