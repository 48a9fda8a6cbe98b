package com.elvavo.roster;

import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.management.messages.enums.SocialUserType;

import java.util.Collection;
import java.util.HashSet;

/**
 * A roster IQ whose child element carries the query attributes and the items.
 */
public class RosterQuery extends ElvavoIQ {
	public boolean extendedDetails = true;
	
	public String version;
	public String source = "native";
	public String socialId;
	public SocialNetworkType socialNetwork;
	public SocialUserType socialUserType;
	
	public Collection<ElvavoRosterItem> items = new HashSet<ElvavoRosterItem>();
	
	/**
	 * offset, maxResults and total are not written by getChildElementXML.
	 */
	public int offset = 0;
	public int maxResults = 0;
	public int total = 0;

	public RosterQuery() {
		super();
		
		setType(org.jivesoftware.smack.packet.IQ.Type.GET);
        // Because the version defaults to "", ver="" is always written unless the version is set
        // to null.
        setVersion("");
	}
	
	/**
	 * smack 4.0.7 parses every &lt;query xmlns="jabber:iq:roster"&gt; itself (PacketParserUtils.parseIQ
	 * checks that namespace before asking the registered providers), so ElvavoRosterProvider never
	 * sees a roster IQ and the SDK receives smack's RosterPacket instead. This carries what smack
	 * kept over into the SDK's query: id, type, addresses, version, and per item the jid, name,
	 * subscription, ask and groups. The SDK's extra item attributes and children (source, verified,
	 * type, order, contacts, profile) are not in a RosterPacket and stay unset.
	 */
	public static RosterQuery fromRosterPacket(org.jivesoftware.smack.packet.RosterPacket packet) {
		RosterQuery query = new RosterQuery();
		query.setPacketID(packet.getPacketID());
		query.setType(packet.getType());
		query.setFrom(packet.getFrom());
		query.setTo(packet.getTo());
		if (packet.getError() != null) {
			query.setError(packet.getError());
		}
		query.setVersion(packet.getVersion());
		for (org.jivesoftware.smack.packet.RosterPacket.Item rosterItem : packet.getRosterItems()) {
			ElvavoRosterItem item = new ElvavoRosterItem();
			item.jid = rosterItem.getUser();
			item.nickname = rosterItem.getName();
			item.subscription = rosterItem.getItemType() == null
					? ElvavoRosterItem.Subscription.none
					: ElvavoRosterItem.Subscription.valueOf(rosterItem.getItemType().name());
			if (rosterItem.getItemStatus() != null) {
				item.ask = rosterItem.getItemStatus().toString();
			}
			item.groups.addAll(rosterItem.getGroupNames());
			query.addItem(item);
		}
		return query;
	}

	@Override
	public String getChildElementXML() {
		StringBuilder b = new StringBuilder();
		
		b.append("<query xmlns=\"jabber:iq:roster\" ");
		
		if (getVersion() != null) {
            b.append(" ver=\"").append(getVersion()).append("\" ");
        }
		
		if (source != null) {
			b.append("source=\"").append(source).append("\" ");
		}
		
		// extendedDetails is always written and defaults to true.
		b.append("extendedDetails=\"").append(String.valueOf(extendedDetails)).append("\" ");
		
		if (socialNetwork != null) {
			// The social type is written as the enum name.
			b.append("socialType=\"").append(socialNetwork.name()).append("\" ");
		}
		
		if (socialId != null) {
			b.append("socialId=\"").append(socialId).append("\" ");
		}
		
		b.append(">");
		
		if (getItems() != null) {
		    // Locking on the items collection keeps out only those writers that lock the same
		    // object. addItem does not take this lock.
		    synchronized (getItems()) {
		        for (ElvavoRosterItem item : getItems()) {
		            b.append(item.buildXml());
		        }
		    }
		}
		
		return b.append("</query>").toString();
	}

	public void setExtendedDetails(boolean extendedDetails) {
		this.extendedDetails = extendedDetails;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Collection<ElvavoRosterItem> getItems() {
		return items;
	}
	
	public void addItem(ElvavoRosterItem item) {
		items.add(item);
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}
}
