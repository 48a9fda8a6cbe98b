package com.m800.sdk.chat;

/**
 * A participant of a chat room: a user, the carrier's system account or an SMS number.
 */
public interface IM800ChatRoomParticipant {

    enum ParticipantType {
        INVALID,
        M800_SYSTEM,
        M800_USER,
        SMS
    }
}
