/*
 * Stands in for the MaaiiSSOPacket class of the messaging vendor's patched XMPP library, which no
 * served smack has: the single sign-on token the server returns while the stream is being
 * authenticated, <sso xmlns="urn:elvavo:sso">token</sso>. Only its type is used by the SDK (it is
 * recognised and not passed on to listeners).
 */
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class MaaiiSSOPacket extends Packet {

    private final String token;

    public MaaiiSSOPacket(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    @Override
    public CharSequence toXML() {
        return "<sso xmlns=\"urn:elvavo:sso\">" + (token == null ? "" : StringUtils.escapeForXML(token)) + "</sso>";
    }
}
