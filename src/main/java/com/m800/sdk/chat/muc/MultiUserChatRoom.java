package com.m800.sdk.chat.muc;

import com.m800.sdk.chat.IM800ChatRoom;

import java.io.File;

/**
 * A multi-user chat room
 */
public interface MultiUserChatRoom extends IM800ChatRoom {

    /**
     * Get the subject of this chat room
     *
     * @return the subject of this room
     */
    String getSubject();

    /**
     * Whether the room is a public room
     *
     * @return true for an open room
     */
    boolean isPublic();

    /**
     * Get the avatar file of this room
     *
     * @return avatar file
     */
    File getAvatarFile();

    /**
     * Get the thumbnail file of this room
     *
     * @return thumbnail file
     */
    File getThumbnailFile();
}
