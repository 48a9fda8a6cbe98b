package com.elvavo.channel.packet.groupchat;

/**
 * Gives members the plain member role (takes admin away).
 */
public class AddMemberPacket extends GroupChatPacket {

    public AddMemberPacket(String roomId) {
        super("member", roomId);
    }
}
