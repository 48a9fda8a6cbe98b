/*
 * Builds a GET IQ whose child is a fixed fetch request in the XMPP offline namespace.
 */
package com.elvavo.channel.packet;

import com.elvavo.ElvavoLog;

import org.jivesoftware.smack.packet.IQ;

/**
 * This class represents a IQ which is used to fetch offline packets.
 */
public class OfflineFetchIQ extends ElvavoIQ {

    public OfflineFetchIQ() {
        setType(IQ.Type.GET);
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        sb.append("<offline xmlns='").append("http://jabber.org/protocol/offline").append("'>");
        sb.append("<fetch/>");

        sb.append("</offline>");

        // Always an offline element wrapping one empty fetch element, logged at debug level each
        // time it is built.
        String result = sb.toString();

        ElvavoLog.debug("ElvavoOfflineFetchRequest", String.format("iq to send:%s", result));
        return result;
    }

}
