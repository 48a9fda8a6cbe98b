package com.elvavo.channel.packet.groupchat;

/**
 * Makes members admins of a group.
 */
public class AddAdminPacket extends GroupChatPacket {

    public AddAdminPacket(String roomId) {
        super("admin", roomId);
    }
}
