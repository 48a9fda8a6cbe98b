package com.elvavo.channel.packet.groupchat;

/**
 * Removes members from a group.
 */
public class RemoveMembersPacket extends GroupChatPacket {

    public RemoveMembersPacket() {
        super("remove", null);
    }
}
