/*
 * Holds a group chat's id, subject, owner, members, named properties and version as plain mutable
 * fields. It fills them from a group XML element read through a pull parser and writes them back
 * as XML. parse feeds each child tag into the setters, and toXml reads the same fields back in a
 * fixed order.
 */
package com.elvavo.chat;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.elvavo.ElvavoLog;
import com.elvavo.chat.MessageElementFactory.RoomProperty;
import com.elvavo.utils.ElvavoStringUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChatGroup {

	private static final String TAG = ChatGroup.class.getSimpleName();
	
	private String subject;
	private String groupId;
	private String createdOn;

	/**
	 * A hash set, so members equal under equals and hashCode collapse into one, and toXml emits
	 * them in hash order rather than insertion order.
	 */
	private Set<ElvavoChatMember> members = Sets.newHashSet();
	private ElvavoChatMember owner = null;
	/**
	 * Keyed by property name, so a second property with the same name replaces the first.
	 */
	private Map<String, RoomProperty> elements = Maps.newHashMap();
	private long version = 0;
	
	/**
	 * Writes the optional id and createdOn attributes, then the owner, the members, the escaped
	 * subject and each property, skipping whatever is null; version is not written.
	 */
	public String toXml(){
		StringBuilder sb = new StringBuilder();
		sb.append("<group");
		if (groupId != null){
			sb.append(" id=\"").append(groupId).append("\"");
		}
		
		if (createdOn != null) {
			sb.append("createdOn=\"").append(createdOn).append("\"");
		}
		
		sb.append(">");
		
		if (owner != null){
			sb.append(owner.toXml());
		}

		for (ElvavoChatMember member : members){
			sb.append(member.toXml());
		}

		if(subject != null){
			sb.append("<subject>").append(ElvavoStringUtils.escapeXml(subject)).append("</subject>");
		}

		for (RoomProperty element : elements.values()){
			sb.append(element.toXml());
		}

		sb.append("</group>");
		
		return sb.toString();
	}
	
	public Set<ElvavoChatMember> getMembers(){
		return members;
	}
	
	public void addMember(ElvavoChatMember member){
		members.add(member);
	}
	
	public ElvavoChatMember getOwner(){
		return owner;
	}
	
	public void setOwner(ElvavoChatMember owner){
		this.owner = owner;
	}
	
	public Collection<RoomProperty> getElements(){
		return elements.values();
	}
	
	public void putElement(String name, String value, String setOn){
		elements.put(name, new RoomProperty(name, value, setOn));
	}
	
	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}
	
	/**
	 * Needs the parser on a start tag and returns null when that tag is not group. Otherwise it
	 * reads until a group end tag or the end of the document and leaves the parser there.
	 */
	public static ChatGroup parse(XmlPullParser pp) throws IOException, XmlPullParserException {
		if (!pp.getName().equals("group")){
			return null;
		}
		
		ChatGroup group = new ChatGroup();
		int eventType;
		while (true) {
			eventType = pp.getEventType();

			if (XmlPullParser.START_TAG == eventType) {
				String elementName = pp.getName();
				switch(elementName){
				case "group":
					String id = pp.getAttributeValue(null, "id");
					if(id != null)
						group.setGroupId(id);

					// A version that is not a valid long is logged and ignored, so the group keeps
					// 0.
					String version = pp.getAttributeValue(null, "version");
					if ( version != null ) {
						try {
							group.setVersion(Long.parseLong(version));
						} catch (NumberFormatException e) {
							ElvavoLog.error("Failed to parse group version : " + version);
						}
					}

				    break;
				case "owner":
				case "member":
					// Owner and member share one parser; only the tag name decides where the
					// result goes, and a null result is dropped.
					ElvavoChatMember member = ElvavoChatMember.parse(pp);
					if (member != null){
						if (elementName.equals("owner")){
							group.setOwner(member);
						} else {
							group.addMember(member);
						}
					}
					
					break;
				case "property":
					String name = pp.getAttributeValue(null, "name");
					String value = pp.getAttributeValue(null, "value");
					String setOn = pp.getAttributeValue("", "setOn");

					// Text content wins over the value attribute: with value a and text b, b is
					// stored, while empty text falls back to a. nextText also leaves the parser on
					// the property end tag.
					String floatValue = pp.nextText();
					
					if(floatValue == null || floatValue.isEmpty()){
						floatValue = value;
					}
					
					group.putElement(name, floatValue, setOn);
					
					break;
				case "subject":
					group.setSubject(pp.nextText());
					break;
				default:
					ElvavoLog.error(TAG, "<group> NOT SUPPORTED XML TAG:"+elementName);
					break;
				}
			}

			// The event is re-read because nextText may have moved the parser; an end tag named
			// group, in any case, ends the loop, while other end tags let it continue.
			boolean groupEnd = (XmlPullParser.END_TAG == pp.getEventType());
			if (groupEnd) {
				groupEnd = pp.getName().equalsIgnoreCase("group");
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				groupEnd = true;
			}

			if (groupEnd)
				break;

			pp.next();
		}
		
		return group;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}


	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

}
