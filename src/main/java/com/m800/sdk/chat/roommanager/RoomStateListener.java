package com.m800.sdk.chat.roommanager;

import java.util.Date;

/**
 * RoomStateListener is the listener to notify the state of room
 */
public interface RoomStateListener
{
	/**
	 * Callback method triggers for joined room.
	 * @param groupId String group id.
	 */
	void onRoomJoined(String groupId);

	/**
	 * Callback method triggers for room time updated.
	 * @param groupId String group id.
	 * @param date Date of the update.
	 */
	void onRoomTimeUpdated(String groupId, Date date);

}
