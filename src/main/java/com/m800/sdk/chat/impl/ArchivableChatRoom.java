/*
 * Group room that adds an archived flag, set at construction from the stored room's
 * location-enabled setting rather than from any archive field.
 */
package com.m800.sdk.chat.impl;

import com.m800.sdk.chat.group.GroupRoom;
import com.elvavo.database.DBChatRoom;

class ArchivableChatRoom extends ChatRoomImpl implements GroupRoom {
    boolean isArchived;

    ArchivableChatRoom(DBChatRoom dbRoom) {
        super(dbRoom);

        setArchived(dbRoom.isLocationEnabled());
    }

    void setArchived(boolean isArchived) {
        this.isArchived = isArchived;
    }
}
