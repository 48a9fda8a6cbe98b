package com.m800.sdk.chat.impl;

import com.elvavo.database.DBChatParticipant;
import com.m800.sdk.chat.event.ParticipantInfo;

import java.util.Map;

public class CustomChatRoom  extends ParticipantImpl implements ParticipantInfo {
    private final long chatId;
    private final String chatName;
    private final Map<String, String> members;

    /**
     * The members map is kept by reference, so later changes by the caller show here. chatId comes
     * from getId and chatName from getIdentityName.
     */
    public CustomChatRoom(DBChatParticipant dbParticipant, Map<String, String> members) {
        super(dbParticipant);

        this.chatId = dbParticipant.getId();
        this.members = members;
        this.chatName = dbParticipant.getIdentityName();
    }
}
