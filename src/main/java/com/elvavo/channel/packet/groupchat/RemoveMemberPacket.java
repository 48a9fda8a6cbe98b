package com.elvavo.channel.packet.groupchat;

/**
 * Removes members from a group.
 */
public class RemoveMemberPacket extends GroupChatPacket {

    public RemoveMemberPacket(String roomId) {
        super("kick", roomId);
    }
}
