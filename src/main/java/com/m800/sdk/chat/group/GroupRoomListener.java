/*
 * Callbacks for a group room being joined or left, or getting a new update time.
 */
package com.m800.sdk.chat.group;

import java.util.Date;

public interface GroupRoomListener
{
    void onRoomJoined(String roomId);

    void onRoomTimeUpdated(String roomId, Date date);

    void onRoomLeft(String roomId);
}
