/*
 * Turns a user profile into the profile element and reads one back from a pull parser, wrapped as
 * an extension that packets can carry. toXmlString writes one attribute element for each property
 * whose value is not null. parse walks the events up to the closing profile tag and collects each
 * named attribute into a new UserProfile.
 */
package com.elvavo.channel.packet.extension;

import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoStringUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A user profile as attributes:
 * &lt;profile xmlns="urn:elvavo:user:profile"&gt;&lt;attribute name="…"&gt;value&lt;/attribute&gt;…&lt;/profile&gt;.
 * Roster items and group members carry one.
 */
public class UserProfileExtension extends ElvavoExtension {

    public static final String ELEMENT = "profile";
    public static final String NAMESPACE = "urn:elvavo:user:profile";

    private final UserProfile profile;

    public UserProfileExtension(UserProfile profile) {
        this.profile = profile;
    }

    @Override
    public UserProfile getProfile() {
        return profile;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXmlString() {
        StringBuilder sb = new StringBuilder();
        sb.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\">");
        // A null profile still produces an empty profile element.
        if (profile != null) {
            for (String name : profile.getPropertyNames()) {
                String value = profile.getProperty(name);
                if (value != null) {
                    // Names and values are escaped, so markup characters in them cannot break the
                    // element.
                    sb.append("<attribute name=\"").append(ElvavoStringUtils.escapeXml(name)).append("\">")
                            .append(ElvavoStringUtils.escapeXml(value)).append("</attribute>");
                }
            }
        }
        return sb.append("</").append(ELEMENT).append(">").toString();
    }

    /**
     * Expects the parser on the &lt;profile&gt; start tag and leaves it on &lt;/profile&gt;.
     */
    public static UserProfileExtension parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        UserProfile profile = new UserProfile();
        while (true) {
            int eventType = parser.getEventType();
            // nextText leaves the parser on the attribute's end tag, and the parser.next() below
            // steps past it.
            if (eventType == XmlPullParser.START_TAG && "attribute".equals(parser.getName())) {
                String name = parser.getAttributeValue(null, "name");
                String value = parser.nextText();
                // An attribute without a name attribute is read but not kept.
                if (name != null) {
                    profile.setProperty(name, value);
                }
            } else if (eventType == XmlPullParser.END_TAG && ELEMENT.equals(parser.getName())) {
                break;
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
            parser.next();
        }
        return new UserProfileExtension(profile);
    }
}
