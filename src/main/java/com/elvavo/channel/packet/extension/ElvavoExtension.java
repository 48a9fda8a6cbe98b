package com.elvavo.channel.packet.extension;

import com.elvavo.type.UserProfile;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * An SDK extension element that writes its own XML and may carry a user profile.
 */
public abstract class ElvavoExtension implements PacketExtension {

    public abstract String toXmlString();

    /**
     * @return the profile this element carries, or null
     */
    public UserProfile getProfile() {
        return null;
    }

    @Override
    public CharSequence toXML() {
        return toXmlString();
    }
}
