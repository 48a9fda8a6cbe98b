package com.elvavo.connect.object;

/**
 * Receives packets delivered by the channel, already converted to ElvavoDataObject.
 */
public interface ElvavoPacketListener {

    void onPacketReceived(String packetId, ElvavoDataObject packet);
}
