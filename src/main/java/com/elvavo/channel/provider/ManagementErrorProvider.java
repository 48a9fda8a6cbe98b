/*
 * Parses the management-error extension in the jabber:iq:elvavo:management namespace into a
 * ManagementError, taking the numeric code and the name from the element's attributes. register
 * installs a lazily created shared instance with the provider manager.
 */
package com.elvavo.channel.provider;

import com.elvavo.channel.packet.management.ManagementError;

import org.xmlpull.v1.XmlPullParser;

public class ManagementErrorProvider implements org.jivesoftware.smack.provider.PacketExtensionProvider {
    private static ManagementErrorProvider INSTANCE = null;

    public static void register() {
        org.jivesoftware.smack.provider.ProviderManager.addExtensionProvider("management-error", "jabber:iq:elvavo:management", ManagementErrorProvider.getInstance());
    }

    public static ManagementErrorProvider getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ManagementErrorProvider();
        }
        return INSTANCE;
    }

    @Override
    public org.jivesoftware.smack.packet.PacketExtension parseExtension(XmlPullParser parser) {
        ManagementError error = new ManagementError();
        // The code attribute must be present and an integer, otherwise Integer.parseInt throws
        // NumberFormatException out of parseExtension; the parser is never advanced and stays on
        // the start tag.
        int code = Integer.parseInt(parser.getAttributeValue("", "code"));
        error.setCode(code);
        String name = parser.getAttributeValue("", "name");
        error.setName(name);

        return error;
    }
}
