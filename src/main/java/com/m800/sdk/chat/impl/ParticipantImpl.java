/*
 * Abstract base for chat room participants built from a stored DBChatParticipant. The constructor
 * takes the participant id from the record's room id and derives the participant type from its
 * identity type. Being abstract, it is used through subclasses, which may replace both values
 * through the protected setters.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.IM800ChatRoomParticipant;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.database.DBChatParticipant;

abstract class ParticipantImpl implements IM800ChatRoomParticipant {

    private String participantId;
    private ParticipantType participantType;

    ParticipantImpl(DBChatParticipant dbChatParticipant) {
        setParticipantId(dbChatParticipant.getRoomId());
        setParticipantType(toParticipantType(dbChatParticipant.getIdentityType()));
    }

    protected void setParticipantId(String participantId) {
        this.participantId = participantId;
    }

    protected void setParticipantType(ParticipantType participantType) {
        this.participantType = participantType;
    }

    /**
     * Unlike ChatRoomTypeMapper, unlisted types default to M800_USER rather than INVALID. GROUP,
     * NATIVE and CUSTOM identities all count as users, and only null, INVALID and
     * BROADCAST_INVISIBLE give INVALID.
     */
    private ParticipantType toParticipantType(ElvavoChatType elvavoChatType) {
        ParticipantType participantType;
        if (elvavoChatType == null) {
            participantType = ParticipantType.INVALID;
        } else {
            switch (elvavoChatType) {
                case INVALID:
                case BROADCAST_INVISIBLE:
                    participantType = ParticipantType.INVALID;
                    break;
                case SYSTEM_TEAM:
                    participantType = ParticipantType.M800_SYSTEM;
                    break;
                case SMS:
                    participantType = ParticipantType.SMS;
                    break;
                default:
                    participantType = ParticipantType.M800_USER;
                    break;
            }
        }

        return participantType;
    }
}
