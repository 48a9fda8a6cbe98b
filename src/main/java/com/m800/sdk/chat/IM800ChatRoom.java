/*
 * Exposes a chat room's id and creation time, plus the ChatRoomType enum.
 */
package com.m800.sdk.chat;

import java.util.Date;

public interface IM800ChatRoom {
    public enum ChatRoomType {
        SYSTEM,
        SUC,
        MUC,
        SMS,
        CUSTOM,
        INVALID
    }
    String getRoomId();
    Date getCreationTime();
}
