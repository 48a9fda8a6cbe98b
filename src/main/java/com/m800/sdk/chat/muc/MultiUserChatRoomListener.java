package com.m800.sdk.chat.muc;

import java.util.Date;

/**
 * Listener for room status changes
 */
public interface MultiUserChatRoomListener {

    /**
     * The room is destroyed/deleted
     */
    void onRoomDestroyed(String roomId);

    /**
     * A participant has joined the room
     *
     * @param roomId the room
     * @param value participant
     */
    void onParticipantJoined(String roomId, IM800MultiUserChatRoomParticipant value);

    /**
     * A participant has left the room
     *
     * @param roomId the room
     * @param value participant
     */
    void onParticipantLeft(String roomId, IM800MultiUserChatRoomParticipant value);

    /**
     * Room is renamed to a new subject
     *
     * @param roomId the room
     * @param subject new subject
     */
    void onSubjectChanged(String roomId, String subject);

    /**
     * Participant role changed
     *
     * @param roomId the room
     * @param participant participant
     */
    void onParticipantRoleChanged(String roomId, IM800MultiUserChatRoomParticipant participant);

    /**
     * Participant's name is changed
     *
     * @param roomId the room
     * @param participant participant
     */
    void onParticipantNameChanged(String roomId, String participant);

    /**
     * Current user is kicked from the room
     */
    void onRoomKicked(String roomId);

    /**
     * The room is closed
     */
    void onRoomClosed(String roomId);

    /**
     * The room is locked
     */
    void onRoomLocked(String roomId);

    /**
     * Time of the room is updated
     * @param roomId Room ID
     * @param time Message time
     */
    void onMessageTimeUpdated(String roomId, Date time);
}
