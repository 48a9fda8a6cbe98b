/*
 * IQ that carries an allocations JSON inside an AllocationsExtension. It is used to send a result
 * to the management host and, through register, to parse incoming allocations elements. The setter
 * and getter delegate to the extension, and the child XML is the extension's buildXml output.
 */
package com.elvavo.channel.packet;

import com.elvavo.management.messages.dto.MUMSInstanceAllocation;

import java.util.Collection;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class AllocationsGetIQ extends ElvavoIQ {

    /**
     * Holds all of this IQ's state.
     */
    private final AllocationsExtension allocations;

    /**
     * Sent as a result to mgmt.elvavo.com. With no JSON set, the body is a self-closed allocations
     * element.
     */
    public AllocationsGetIQ() {
        allocations = new AllocationsExtension();
        this.setTo("mgmt.elvavo.com");
        this.setType(IQ.Type.RESULT);
    }

    public void setAllocationsJson(final String allocationsJson) {
        allocations.setJson(allocationsJson);
    }

    public Collection<MUMSInstanceAllocation> getAllocations() {
        return allocations.getAllocations();
    }

    @Override
    public String getChildElementXML() {
        return allocations.buildXml();
    }

    /**
     * Allocation pushes: &lt;allocations xmlns="jabber:iq:elvavo:management"&gt; holding the
     * provisioning JSON with its "allocations" list.
     */
    public static void register() {
        ProviderManager.addIQProvider("allocations", "jabber:iq:elvavo:management", new IQProvider() {
            @Override
            public IQ parseIQ(XmlPullParser parser) throws Exception {
                // The parser starts on the opening allocations tag. The loop joins every text
                // event until the matching end tag or the end of the document; XmlPullParser.next
                // reports CDATA as text too, and entity escapes are already undone in what it
                // returns. Empty text leaves the JSON unset, so getAllocations then returns null.
                AllocationsGetIQ iq = new AllocationsGetIQ();
                StringBuilder json = new StringBuilder();
                while (true) {
                    int eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        json.append(parser.getText());
                    } else if (eventType == XmlPullParser.END_TAG && "allocations".equals(parser.getName())) {
                        break;
                    } else if (eventType == XmlPullParser.END_DOCUMENT) {
                        break;
                    }
                }
                if (json.length() > 0) {
                    iq.setAllocationsJson(json.toString());
                }
                return iq;
            }
        });
    }
}
