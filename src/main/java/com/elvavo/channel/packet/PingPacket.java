package com.elvavo.channel.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * XEP-0199 ping: &lt;ping xmlns="urn:xmpp:ping"/&gt;. A ping from the server is parsed into one by
 * PingProvider; the channel answers it with an empty result.
 */
public class PingPacket extends ElvavoIQ {

    public PingPacket() {
        setType(IQ.Type.GET);
    }

    @Override
    public String getChildElementXML() {
        return "<ping xmlns=\"urn:xmpp:ping\"/>";
    }
}
