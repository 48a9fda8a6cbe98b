/*
 * Builds and parses urn:xmpp:blocking IQs: block and unblock requests that carry a set of jids,
 * and the block-list query. The factories fix the element kind and IQ type, addJid fills the jid
 * set, and getChildElementXML writes one item per jid inside an element named after the kind.
 * register hooks one provider under all three element names, so incoming stanzas also become
 * ElvavoBlockIQ objects.
 */
package com.elvavo.channel.packet;

import com.elvavo.database.ElvavoDatabase;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

public class ElvavoBlockIQ extends ElvavoIQ {
    /**
     * A set, so adding the same jid twice sends one item. HashSet order is unspecified, so the
     * order of items in the XML is not fixed.
     */
    private final HashSet<String> jids;
    
    /**
     * Null until a factory or the provider sets it; getChildElementXML needs it set.
     */
    private BlockType blockType;

    private ElvavoBlockIQ() {
        jids = new HashSet<String>(2);
        // Clear the default to/from
        this.setTo(null);
        this.setFrom(null);
    }
    
    public static ElvavoBlockIQ createBlock() {
        ElvavoBlockIQ iq = new ElvavoBlockIQ();
        iq.blockType = BlockType.block;
        iq.setType(IQ.Type.SET);
        // Only block sets the sender, taken from the current user setting; unblock and blocklist
        // leave from null.
        iq.setFrom(ElvavoDatabase.UserSettings.currentUser.getValue());
        return iq;
    }
    
    public static ElvavoBlockIQ createUnblock() {
        ElvavoBlockIQ iq = new ElvavoBlockIQ();
        iq.blockType = BlockType.unblock;
        iq.setType(IQ.Type.SET);
        return iq;
    }
    
    public static ElvavoBlockIQ createBlocklist() {
        ElvavoBlockIQ iq = new ElvavoBlockIQ();
        iq.blockType = BlockType.blocklist;
        iq.setType(IQ.Type.GET);
        return iq;
    }

    public void addJid(String jid) {
        jids.add(jid);
    }

    public Collection<String> getJids() {
        return Collections.unmodifiableCollection(jids);
    }
    
    public BlockType getBlockType() {
        return blockType;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder sb = new StringBuilder();
        // For example, block with "a@b" gives <block xmlns='urn:xmpp:blocking'><item
        // jid='a@b'/></block>; a blocklist query has no items.
        sb.append("<" + blockType.name() + " xmlns='urn:xmpp:blocking'>");
        for (String jid : jids) {
            sb.append("<item jid='" + escapeAttribute(jid) + "'/>");
        }
        sb.append("</" + blockType.name() + ">");
        return sb.toString();
    }

    /**
     * Escapes all five XML special characters. The apostrophe matters because the value sits in
     * single quotes, so "o'b" becomes "o&apos;b".
     */
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '\'': out.append("&apos;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    public enum BlockType {
        block, unblock, blocklist
    }

    /**
     * Block pushes and the block list reply come back as these elements; each becomes an
     * ElvavoBlockIQ of the matching type, with the items' jids.
     */
    public static void register() {
        Provider provider = new Provider();
        for (BlockType type : BlockType.values()) {
            ProviderManager.addIQProvider(type.name(), "urn:xmpp:blocking", provider);
        }
    }

    /**
     * Keeps no state, so one instance serves all three registrations.
     */
    private static class Provider implements IQProvider {
        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            ElvavoBlockIQ iq = new ElvavoBlockIQ();
            String element = parser.getName();
            // The provider is registered only under the enum names, so valueOf finds a match here.
            iq.blockType = BlockType.valueOf(element);
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                    String jid = parser.getAttributeValue(null, "jid");
                    // Items without a jid attribute are skipped.
                    if (jid != null) {
                        iq.addJid(jid);
                    }
                } else if (eventType == XmlPullParser.END_TAG && element.equals(parser.getName())) {
                    break;
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
            return iq;
        }
    }
}
