/*
 * Wraps a stored DBChatRoom as an IM800ChatRoom. At construction it copies the record id, the
 * mapped room type, the start and end dates and the message draft into fields. The interface
 * getters shown expose only the room id and lastUpdateDate.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.IM800ChatRoom;
import com.elvavo.database.DBChatRoom;

import java.util.Date;

public class ChatRoomImpl implements IM800ChatRoom
{
    private String roomId;
    private ChatRoomType chatRoomType;
    private Date creationDate;
    private Date lastUpdateDate;
    private String subject;

    ChatRoomImpl(DBChatRoom dbChatRoom) {
        setRoomId(dbChatRoom.getRecordId());
        // A null or unrecognised chat type becomes INVALID through ChatRoomTypeMapper.
        setChatRoomType(ChatRoomTypeMapper.toChatRoomType(dbChatRoom.getChatType()));
        setCreationDate(dbChatRoom.getStartDate());
        setLastUpdateDate(dbChatRoom.getEndDate());
        setSubject(dbChatRoom.getMessageDraft());
    }

    void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    void setChatRoomType(ChatRoomType chatRoomType) {
        this.chatRoomType = chatRoomType;
    }

    void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    void setLastUpdateDate(Date lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    void setSubject(String subject) {
        this.subject = subject;
    }

    @Override
    public String getRoomId() {
        return roomId;
    }

    @Override
    public Date getCreationTime() {
        return lastUpdateDate;
    }
}
