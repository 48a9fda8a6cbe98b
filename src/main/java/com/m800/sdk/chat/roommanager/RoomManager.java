/*
 * Exposes one chat room and its id, plus add and remove methods for RoomStateListener callbacks.
 */
package com.m800.sdk.chat.roommanager;

import com.m800.sdk.chat.IM800ChatRoom;

public interface RoomManager
{
	IM800ChatRoom getChatRoom();

	void addListener(RoomStateListener listener);

	String getRoomId();

	void removeListener(RoomStateListener listener);

}
