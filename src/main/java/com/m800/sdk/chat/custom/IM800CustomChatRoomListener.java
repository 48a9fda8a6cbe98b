package com.m800.sdk.chat.custom;

import java.util.Date;

/**
 * Interface that defines callbacks for receiving events from the system.
 */
public interface IM800CustomChatRoomListener {

    /**
     * Notify that the chat room is created.
     * @param chatRoomId    The id of the chat room.
     */
    void onChatRoomCreated(String chatRoomId);

    /**
     * Notify that the chat room is removed.
     * @param chatRoomId    The id of the chat room.
     */
    void onChatRoomRemoved(String chatRoomId);

    /**
     * Notify that the lass update time of the chat room has changed.
     * @param chatRoomId    The id of the chat room.
     * @param lastUpdateTime    Last update time.
     */
    void onLastUpdateTimeChanged(String chatRoomId, Date lastUpdateTime);

    /**
     * Notify that a participant joined the chat room.
     * @param chatRoomId    The id of the chat room.
     * @param joinedParticipant    The participant who joined the chat room.
     * @param inviterId    The id of the user who invited the joined participant.
     */
    void onMemberJoined(String chatRoomId, IM800CustomChatRoomParticipant joinedParticipant, String inviterId);

    /**
     * Notify that a participant left the chat room.
     * @param chatRoomId    The id of the chat room.
     * @param leftParticipant The participant who left the chat room.
     */
    void onMemberLeft(String chatRoomId, IM800CustomChatRoomParticipant leftParticipant);

    /**
     * Notify that the any attribute of the chat room has changed.
     * @param chatRoomId    The id of the chat room.
     * @param key   Key of the changed attribute (If attribute is removed the new value will be null).
     * @param value Value of the changed attribute.
     */
    void onAttributeChanged(String chatRoomId, String key, String value);
}
