/*
 * Presents a DBChatParticipant as a GroupMember. getJid returns the roomId field, which the
 * constructor fills from the participant's getJid and setRoomId can later replace.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.group.GroupMember;
import com.elvavo.database.DBChatParticipant;

/**
 * {@link GroupMember} implementation
 */
class ChatRoomSummary extends ParticipantImpl implements GroupMember {

    private String roomId;

    ChatRoomSummary(DBChatParticipant participant) {
        super(participant);
        setRoomId(participant.getJid());
    }

    @Override
    public String getJid() {
        return roomId;
    }

    void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
