package com.elvavo.channel.packet.groupchat;

/**
 * Adds members to a group.
 */
public class AddMemberPacket extends GroupChatPacket {

    public AddMemberPacket(String roomId) {
        super("add", roomId);
    }
}
