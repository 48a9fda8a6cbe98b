package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.ContentChatMessage;
import com.elvavo.database.DBChatMessage;

/**
 * {@link ContentChatMessage} implementation
 */
class GroupChatRoomEntry extends ChatMessageImpl implements ContentChatMessage {

    private String roomId;

    GroupChatRoomEntry(DBChatMessage chatMessage) {
        super(chatMessage);
        // The value returned by getText is the message's content. setRoomId can replace it
        // later.
        setRoomId(chatMessage.getMessage().getContent());
    }

    void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    @Override
    public String getText() {
        return roomId;
    }
}
