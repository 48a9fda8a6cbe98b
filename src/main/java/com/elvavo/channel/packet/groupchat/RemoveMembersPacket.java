package com.elvavo.channel.packet.groupchat;

/**
 * Invites members into an existing group.
 */
public class RemoveMembersPacket extends GroupChatPacket {

    public RemoveMembersPacket() {
        super("invite", null);
    }
}
