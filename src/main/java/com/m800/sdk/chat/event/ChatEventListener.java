/*
 * Callbacks for changes to chat rooms: creation, participants being added or removed, subject
 * updates with their initiator, time updates and deletion.
 */
package com.m800.sdk.chat.event;

import java.util.Date;

public interface ChatEventListener
{
    void onRoomCreated(String roomId);

    void onParticipantAdded(String newParticipant, ParticipantInfo participantInfo);

    void onParticipantRemoved(String currentRoom, ParticipantInfo participantInfo, String directionForUi);

    void onRoomUpdated(String subject, String roomId, String initiator);

    void onRoomTimeUpdated(String roomId, Date date);

    void onRoomDeleted(String roomId);
}
