package com.elvavo.connect.object;

import com.elvavo.channel.packet.ElvavoIQ;

/**
 * Receives the reply to an IQ sent through PacketChannel.sendIQ: onSuccess for a result, onError
 * for an error reply, a timeout or a send failure.
 */
public interface ElvavoIQCallback {

    void onSuccess(String packetId, ElvavoIQ packet);

    void onError(ElvavoIQ packet);
}
