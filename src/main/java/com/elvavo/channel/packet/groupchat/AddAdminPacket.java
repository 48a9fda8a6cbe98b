package com.elvavo.channel.packet.groupchat;

/**
 * Gives members the admin role.
 */
public class AddAdminPacket extends GroupChatPacket {

    public AddAdminPacket(String roomId) {
        super("admin", roomId);
    }
}
