package com.elvavo.channel.packet.groupchat;

/**
 * Creates a group with the given members.
 */
public class AddMembersPacket extends GroupChatPacket {

    public AddMembersPacket() {
        super("create", null);
    }
}
