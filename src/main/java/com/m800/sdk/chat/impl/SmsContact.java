/*
 * Room member built from a stored participant whose getJid returns only the part of the stored jid
 * before the first @, so "123@x" gives "123".
 */
package com.m800.sdk.chat.impl;

import com.elvavo.database.DBChatParticipant;
import com.m800.sdk.chat.roomregistry.RoomMember;

public class SmsContact extends ParticipantImpl implements RoomMember {
    private String phoneNumber;

    SmsContact(DBChatParticipant dbParticipant) {
        super(dbParticipant);

        setPhoneNumber(dbParticipant.getJid().split("@")[0]);
    }

    void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String getJid() {
        return this.phoneNumber;
    }
}
