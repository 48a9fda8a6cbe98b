/*
 * Models one roster entry as a Smack packet extension and turns it into an <item> element for
 * roster queries, along with child contact records of three kinds. buildXml writes the item
 * attributes and an <isAdditional> flag, then each RosterContact's own buildXml output, and
 * finally the optional ElvavoExtension. RosterContact keeps its fields as name/value pairs in the
 * DefaultPacketExtension map, so the typed subclasses only read named values. parseContact fills
 * that map from an incoming element, and ContactType maps each subclass to its element name in
 * both directions.
 */
package com.elvavo.roster;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.extension.ElvavoExtension;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.management.messages.enums.SocialUserType;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ElvavoRosterItem implements org.jivesoftware.smack.packet.PacketExtension {
	private static final String TAG = ElvavoRosterItem.class.getSimpleName();
	
	public String jid;
	public String nickname;
	public String alias;
	public String note;
	public boolean additional;
	public SocialNetworkType socialNetwork;
	/**
	 * A set, so adding the same group name twice keeps one entry.
	 */
	public Set<String> groups = new HashSet<String>();
	public SocialUserType userType;
	public Subscription subscription;
	public boolean verified;
	public String displayName;
	public String avatarUrl;
	public ElvavoRosterSource source;
	public ElvavoExtension extension;
	public String ask;
	public String order;
	public String status;
	public String socialId;
	public Collection<RosterContact> contacts = new HashSet<RosterContact>();
	
	public enum Subscription {
		none,
		to,
		from,
		both,
		remove
	}
	
	@Override
	public String getElementName() {
		return null;
	}

	@Override
	public String getNamespace() {
		return null;
	}

	@Override
	public CharSequence toXML() {
		return buildXml();
	}

	/**
	 * Writes jid, the optional type, verified and subscription, then the children. For jid "a@x",
	 * no userType, verified false, subscription both, additional true and no contacts or
	 * extension, the result is <item jid="a@x" verified="false"
	 * subscription="both"><isAdditional>true</isAdditional></item>.
	 */
	public String buildXml() {
		StringBuilder b = new StringBuilder();
		
		b.append("<item ").append("jid=\"").append(jid).append("\"");
		
		// The type attribute uses the enum constant name and is left out entirely when userType is
		// null.
		if (userType != null) {
			b.append(" type=\"").append(userType.name()).append("\"");
		}
		
		b.append(" verified=\"").append(verified).append("\"")
			.append(" subscription=\"").append(subscription).append("\"")
			.append(">")
			.append("<isAdditional>").append(String.valueOf(additional)).append("</isAdditional>");
		
		// Each contact writes a complete element of its own, so the children are concatenated in
		// the set's iteration order, which a HashSet does not fix.
		if (contacts != null) {
			for (RosterContact current : contacts) {
				b.append(current.buildXml());
			}
		}
		
		if (extension != null) {
			b.append(extension.toXmlString());
		}
		
		return b.append("</item>").toString();
	}
	
	public void addGroup(String group){
	    groups.add(group);
	}
	
	public static abstract class RosterContact extends org.jivesoftware.smack.packet.DefaultPacketExtension {
		/**
		 * Stays "-1" until a caller or parseContact assigns an id.
		 */
		public String contactId = "-1";
		
		private final ContactType type;
		
		public RosterContact(ContactType type) {
			// The contact type fixes the element name given to the parent, and the namespace is
			// null.
			super(type.getXmlElementName(), null);
			this.type = type;
		}
		
		public ContactType getType() {
			return type;
		}

        @Override
        public CharSequence toXML() {
            return buildXml();
        }
        
        public String buildXml() {
        	StringBuilder b = new StringBuilder();
        	
        	b.append("<").append(this.getElementName());
        	
        	// The id goes in the attribute parseContact reads: a native contact with id 42 gives
        	// <nativeContact uid="42">, a social one socialId. A Elvavo contact keeps the enum name.
        	b.append(String.format(" %s=\"", getType() == ContactType.NativeContactType ? "uid"
        			: getType() == ContactType.SocialContactType ? "socialId" : getType()));
			b.append(contactId).append("\">");

        	// Every key returned by getNames() becomes a child element <key>value</key>, using the value
        	// from getValue(key).
        	for (String key : getNames()) {
        		// Values come from the DefaultPacketExtension map, so only children stored earlier
        		// through setValue, for example by parseContact, are written here.
        		String value = getValue(key);
        		
        		b.append("<").append(key).append(">");
    			// Only the text is escaped; the key is written as stored.
    			b.append(escapeXml(value));
    			b.append("</").append(key).append(">");
        	}
			b.append("</").append(this.getElementName()).append(">");
        	
        	return b.toString();
        }
        
        /**
         * Replaces the five XML special characters with entities, so "a<b & c" becomes "a&lt;b
         * &amp; c". Other characters are copied unchanged, and null is returned as null.
         */
        private static String escapeXml(String s) {
        	if (s == null) {
        		return null;
        	}
        	StringBuilder out = new StringBuilder(s.length());
        	for (int i = 0; i < s.length(); i++) {
        		char c = s.charAt(i);
        		switch (c) {
        			case '&': out.append("&amp;"); break;
        			case '<': out.append("&lt;"); break;
        			case '>': out.append("&gt;"); break;
        			case '"': out.append("&quot;"); break;
        			case '\'': out.append("&apos;"); break;
        			default: out.append(c);
        		}
        	}
        	return out.toString();
        }
        
        /**
         * Expects the parser on the START_TAG of a contact element and leaves it on that element's
         * END_TAG or at END_DOCUMENT. For <socialContact
         * socialId="7"><email>e</email></socialContact> it returns a SocialContact with contactId
         * "7" and the value email=e.
         */
        public static RosterContact parseContact(XmlPullParser parser) throws IOException, XmlPullParserException {
        	RosterContact contact = null;
			String tagName = parser.getName();
			ContactType type = ContactType.parse(tagName);
			
	        // An unknown tag name returns null right after logging, without moving the parser.
	        if (type == null) {
	        	ElvavoLog.error(TAG, "Cannot parse xml tag:" + tagName);
	        	return null;
	        }
			
			switch (type) {
				case NativeContactType:
	        		contact = new NativeContact();
	        		contact.contactId = parser.getAttributeValue("","uid");
	        		break;
	        	case SocialContactType:
	        		contact = new SocialContact();
	        		contact.contactId = parser.getAttributeValue("","socialId");
	        		break;
	        	case ElvavoContactType:
	        		contact = new ElvavoContact();
	        		// A Elvavo contact has no id attribute, so contactId is null rather than the
	        		// "-1" default.
	        		contact.contactId = null;
	        		break;
			}
			
			// Each START_TAG child is read as a plain text element. nextText leaves the parser on
			// that child's END_TAG, so the name check below fails and the loop goes on until the
			// contact's own closing tag.
			while (true) {
        		parser.next();
        		if (parser.getEventType() == XmlPullParser.START_TAG) {
        	        String name = parser.getName();
        	        // nextText throws XmlPullParserException if the child holds nested elements,
        	        // which ends the whole parse.
        	        String value = parser.nextText();
        	        
        	        if (name != null && value != null) {
        	        	// A repeated child name overwrites the earlier value in the map.
        	        	contact.setValue(name, value);
        	        }
        		}
        		
    	        int eventType = parser.getEventType();
    	        
    	        if (eventType == XmlPullParser.END_TAG) {
    	            // The closing tag is matched case-insensitively, while ContactType.parse
    	            // matches the opening tag exactly.
    	            if (tagName.equalsIgnoreCase(parser.getName())) {
    	              break;
    	            }
    	        } else if (eventType == XmlPullParser.END_DOCUMENT) {
    	            break;
    	        }
    		}

        	return contact;
		}
		
		public static enum ContactType {
			NativeContactType("nativeContact"),
			SocialContactType("socialContact"),
			ElvavoContactType("elvavoContact");
			
			private final String mXMLElementName;

			private ContactType(String elementName){
				mXMLElementName = elementName;
			}
			
			public String getXmlElementName() {
				return mXMLElementName;
			}

			/**
			 * Matches the three element names exactly and case-sensitively; null or any other
			 * string gives null, so "NativeContact" is not recognised.
			 */
			public static ContactType parse(String name) {
				if (name == null) {
					return null;
				}
				
				ContactType type = null;
				
				if (name.equals(ContactType.NativeContactType.getXmlElementName())) {
					type = ContactType.NativeContactType;
				}
				else if (name.equals(ContactType.SocialContactType.getXmlElementName())) {
					type = ContactType.SocialContactType;
				}
				else if (name.equals(ContactType.ElvavoContactType.getXmlElementName())) {
					type = ContactType.ElvavoContactType;
				}
				
				return type;
			}
		}
	}

	public static class NativeContact extends RosterContact {

		public NativeContact() {
			super(ContactType.NativeContactType);
		}
		
		/**
		 * Returns contactId, which parseContact reads from the uid attribute.
		 */
		public String getUid() {
			return contactId;
		}
		
        public String getPhoneNumber() {
            return getValue("phoneNumber");
        }
        
        public String getNormalizedPhoneNumber() {
            return getValue("normalizedPhoneNumber");
        }
	}
	
	public static class ElvavoContact extends RosterContact {
        
        public ElvavoContact() {
            super(ContactType.ElvavoContactType);
        }
        
        public String getPhoneNumber() {
            return getValue("phoneNumber");
        }
        
        public String getNormalizedPhoneNumber() {
            return getValue("normalizedPhoneNumber");
        }
    }
	
	public static class SocialContact extends RosterContact {
		
		public SocialContact() {
			super(ContactType.SocialContactType);
		}
		
		public String getSocialId() {
			return contactId;
		}
		
		/**
		 * Reads the value stored under firstNameOrFullName, not under a key named firstName.
		 */
		public String getFirstName() {
			return getValue("firstNameOrFullName");
		}
        
        public String getLastName() {
            return getValue("lastName");
        }
        
        public String getMiddleName() {
            return getValue("middleName");
        }
        
        public String getSex() {
            return getValue("sex");
        }
        
        public String getProfileUrl() {
            return getValue("profileUrl");
        }
        
        public String getPictureSquareUrl() {
            return getValue("pictureSquareUrl");
        }
        
        public String getCoverSource() {
            return getValue("coverSource");
        }
        
        public String getEmail() {
            return getValue("email");
        }
	}
	
	/**
	 * Builds a result set management <set> element. setCount(20) stores count "20", which the
	 * parent renders as a <count>20</count> child.
	 */
	public static class ResultSetRequest extends org.jivesoftware.smack.packet.DefaultPacketExtension {

		public ResultSetRequest() {
			super("set","http://jabber.org/protocol/rsm");
		}
		
		public void setCount(int count) {
			setValue("count", String.valueOf(count));
		}
	}
	
}
