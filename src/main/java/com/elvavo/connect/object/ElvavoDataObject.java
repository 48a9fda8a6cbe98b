package com.elvavo.connect.object;

import com.elvavo.channel.packet.ElvavoPacketError;

/**
 * A packet as seen by the SDK: IQ, presence or message.
 */
public interface ElvavoDataObject {

    /**
     * @return the packet's error, or null when it carries none
     */
    ElvavoPacketError getPacketError();
}
