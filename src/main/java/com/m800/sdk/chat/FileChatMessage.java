/*
 * Adds file name, URL, size and transfer progress to a chat message.
 */
package com.m800.sdk.chat;

public interface FileChatMessage extends IM800ChatMessage {
    public String getFileName();
    public String getFileUrl();
    public long getFileSize();
    public float getProgress();
}
