package com.elvavo.channel.packet.groupchat;

/**
 * Removes a member from a group.
 */
public class RemoveMemberPacket extends GroupChatPacket {

    public RemoveMemberPacket(String roomId) {
        super("remove", roomId);
    }
}
