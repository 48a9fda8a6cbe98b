/*
 * Room participant type that adds a JID accessor to IM800ChatRoomParticipant.
 */
package com.m800.sdk.chat.roomregistry;

import com.m800.sdk.chat.IM800ChatRoomParticipant;

public interface RoomMember extends IM800ChatRoomParticipant
{
    String getJid();
}
