/*
 * Maps a Smack IQ type to this enum by name.
 */
package com.elvavo.channel.packet;

import org.jivesoftware.smack.packet.IQ;

public enum ElvavoPacketType {

    NONE,

    GET,

    SET,

    RESULT,

    ERROR;

    public static ElvavoPacketType fromType(IQ.Type type) {
        assert (type != null);
        ElvavoPacketType packetType;
        try {
            // For example, "result" becomes RESULT; a name with no matching constant falls back to
            // NONE.
            packetType = ElvavoPacketType.valueOf(type.toString().toUpperCase());
        } catch (Exception e) {
            packetType = ElvavoPacketType.NONE;
        }
        return packetType;
    }

}
