/*
 * Lists all rooms, looks up a room or its members by room id, and registers or removes
 * RoomEventListener callbacks.
 */
package com.m800.sdk.chat.roomregistry;

import com.m800.sdk.chat.IM800ChatRoom;

import java.util.List;

public interface RoomRegistry
{
    void addListener(RoomEventListener listener);

    List<IM800ChatRoom> getAllRooms();

    void removeListener(RoomEventListener listener);

    IM800ChatRoom getRoom(String roomId);
    
    List<RoomMember> getParticipants(String roomId);
}
