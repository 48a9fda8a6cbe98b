package com.m800.sdk.chat.muc;

import java.util.Date;

/**
 * Listener for room status changes
 */
public interface MultiUserChatRoomListener {

    /**
     * A room the current user belongs to was created
     */
    void onChatRoomCreated(String roomId);

    /**
     * The room was removed
     */
    void onChatRoomRemoved(String roomId);

    /**
     * Time of the room is updated
     * @param roomId Room ID
     * @param date Message time
     */
    void onLastUpdateTimeChanged(String roomId, Date date);

    /**
     * Room is renamed to a new subject
     *
     * @param roomId the room
     * @param name new subject
     */
    void onGroupNameChanged(String roomId, String name);

    /**
     * The room's picture changed
     */
    void onGroupImageChanged(String roomId);

    /**
     * The room's theme changed
     *
     * @param roomId the room
     * @param theme theme id
     */
    void onGroupThemeChanged(String roomId, String theme);

    /**
     * A participant has joined the room
     *
     * @param roomId the room
     * @param participant participant
     */
    void onMemberJoined(String roomId, IM800MultiUserChatRoomParticipant participant);

    /**
     * A participant has left the room
     *
     * @param roomId the room
     * @param participant participant
     */
    void onMemberLeft(String roomId, IM800MultiUserChatRoomParticipant participant);

    /**
     * Participant role changed
     *
     * @param roomId the room
     * @param participant participant
     */
    void onRoleChanged(String roomId, IM800MultiUserChatRoomParticipant participant);

    /**
     * The current user left the room or was removed from it
     */
    void onCurrentUserLeft(String roomId);
}
