package com.elvavo.channel.packet.groupchat;

/**
 * Leaves a group; the service drops the user from it.
 */
public class DeleteRoomPacket extends GroupChatPacket {

    public DeleteRoomPacket(String roomId) {
        super("leave", roomId);
    }
}
