/*
 * Callbacks for a room being joined or left, or getting a new update time.
 */
package com.m800.sdk.chat.roomregistry;

import java.util.Date;

public interface RoomEventListener
{
    void onRoomJoined(String roomId);

    void onRoomTimeUpdated(String roomId, Date date);

    void onRoomLeft(String roomId);
}
