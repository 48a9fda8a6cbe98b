/*
 * Parses the multicast service's reply to a group operation into an IQ result that carries only
 * the room id. register installs an anonymous provider for the query element in the group
 * namespace. The provider reads the id attribute and skips everything else up to the matching end
 * tag.
 */
package com.elvavo.channel.packet.groupchat;

import com.elvavo.channel.packet.ElvavoIQ;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * The multicast service's answer to a group operation: &lt;query xmlns="urn:elvavo:group" id="…"/&gt;
 * naming the room, which is the new room for a created group.
 */
public class RoomIdResponse extends ElvavoIQ {

    private String roomId;

    public RoomIdResponse() {
        setType(IQ.Type.RESULT);
    }

    public String getRoomId() {
        return roomId;
    }

    @Override
    public String getChildElementXML() {
        return "<" + GroupChatPacket.ELEMENT + " xmlns=\"" + GroupChatPacket.NAMESPACE + "\""
                + (roomId == null ? "" : " id=\"" + roomId + "\"") + "/>";
    }

    public static void register() {
        ProviderManager.addIQProvider(GroupChatPacket.ELEMENT, GroupChatPacket.NAMESPACE, new IQProvider() {
            @Override
            public IQ parseIQ(XmlPullParser parser) throws Exception {
                RoomIdResponse response = new RoomIdResponse();
                // Read while the parser is on the query start tag; the value is null when the
                // reply has no id attribute.
                response.roomId = parser.getAttributeValue(null, "id");
                // Depth of the query start tag. The loop below stops only at an end tag at this
                // same depth, so nested children closing their own tags do not end it early.
                int depth = parser.getDepth();
                // Checks the current event before advancing. A self-closing query therefore takes
                // a single next, since its end tag has the start tag's depth. END_DOCUMENT guards
                // against input that ends early.
                while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth)
                        && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                    parser.next();
                }
                return response;
            }
        });
    }
}
