package com.elvavo.channel;

import com.elvavo.type.ElvavoError;

/**
 * Global channel events, shared by every channel (see ChannelBase.addGlobalHandler).
 */
public interface ChannelListener {

    /**
     * A channel has created its XMPP connection.
     */
    void onChannelCreated(PacketChannel channel);

    /**
     * The channel logged in; username is the full JID the server bound.
     */
    void onAuthenticated(PacketChannel channel, String username);

    void onChannelError(ElvavoError error, String errorMessage);
}
