/*
 * Group chat participant type that adds a JID accessor to IM800ChatRoomParticipant.
 */
package com.m800.sdk.chat.group;

import com.m800.sdk.chat.IM800ChatRoomParticipant;

public interface GroupMember extends IM800ChatRoomParticipant
{
    String getJid();
}
