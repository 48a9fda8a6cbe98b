/*
 * Marker subtype of IM800ChatRoomParticipant that adds no members of its own.
 */
package com.m800.sdk.chat.event;

import com.m800.sdk.chat.IM800ChatRoomParticipant;

public interface ParticipantInfo extends IM800ChatRoomParticipant {



}
