/*
 * Read-only view of a chat room: its type, participants, owner, name, image, timestamps, draft
 * text, and mute and read-only flags.
 */
package com.m800.sdk;

import android.graphics.Bitmap;

import java.util.Date;

public interface IM800Room {
    public static enum RoomType {
        NATIVE, SYSTEM_TEAM, SYSTEM_ASSISTANT, SMS, GROUP, INVALID, CUSTOM
    }

    boolean isReadOnly();
    boolean isMuted();
    Date getCreationDate();
    Date getLastUpdate();
    IM800Participant[] getParticipants();
    String getDraftMessage();
    String getRoomName();
    Bitmap getRoomImage();
    String getRoomId();
    RoomType getType();
    IM800Participant getOwner();
}
