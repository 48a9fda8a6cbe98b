/*
 * Adds getText to a chat message, for messages that carry text.
 */
package com.m800.sdk.chat;

public interface ContentChatMessage extends IM800ChatMessage {
    public String getText();
}
