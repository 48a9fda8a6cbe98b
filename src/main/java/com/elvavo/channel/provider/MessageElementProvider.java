/*
 * Turns XML message extensions received over an XMPP connection into typed extension objects for
 * the Smack library. One shared provider instance is registered for the name and namespace of each
 * MessageElementType constant, and Smack then hands every matching element to parseExtension with
 * the parser on the element's start tag. That method maps the name and namespace back to a type.
 * It then either reads attributes and text directly, or walks the element's events until its
 * matching end tag or the end of the document, filling one element object. Unhandled types and
 * some incomplete inputs yield null instead of an extension.
 */
package com.elvavo.channel.provider;

import android.text.TextUtils;

import com.google.common.base.Strings;
import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.chat.ChatGroup;
import com.elvavo.chat.EmbeddedResource;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatType;
import com.elvavo.chat.ElvavoIdentity;
import com.elvavo.chat.MessageElementFactory.ChatStateElement;
import com.elvavo.chat.MessageElementFactory.CustomJoinedElement;
import com.elvavo.chat.MessageElementFactory.DelayElement;
import com.elvavo.chat.MessageElementFactory.EmbeddedDataElement;
import com.elvavo.chat.MessageElementFactory.EmbeddedFileElement;
import com.elvavo.chat.MessageElementFactory.EphemeralElement;
import com.elvavo.chat.MessageElementFactory.Event;
import com.elvavo.chat.MessageElementFactory.FeatureElement;
import com.elvavo.chat.MessageElementFactory.GeolocElement;
import com.elvavo.chat.MessageElementFactory.GroupElement;
import com.elvavo.chat.MessageElementFactory.GroupErrorElement;
import com.elvavo.chat.MessageElementFactory.GroupJoinedElement;
import com.elvavo.chat.MessageElementFactory.GroupLeftElement;
import com.elvavo.chat.MessageElementFactory.GroupPropertiesElement;
import com.elvavo.chat.MessageElementFactory.GroupRolesElement;
import com.elvavo.chat.MessageElementFactory.ITunesResource;
import com.elvavo.chat.MessageElementFactory.InquiryTerminatedElement;
import com.elvavo.chat.MessageElementFactory.MessageAddresses;
import com.elvavo.chat.MessageElementFactory.NickElement;
import com.elvavo.chat.MessageElementFactory.NoteElement;
import com.elvavo.chat.MessageElementFactory.ReceiptElement;
import com.elvavo.chat.MessageElementFactory.SmsReceiptElement;
import com.elvavo.chat.MessageElementFactory.TagsElement;
import com.elvavo.chat.MessageElementFactory.ThemeElement;
import com.elvavo.chat.MessageElementFactory.UnsupportedElement;
import com.elvavo.chat.MessageElementFactory.YoukuResource;
import com.elvavo.chat.MessageElementFactory.YoutubeResource;
import com.elvavo.chat.MessageElementType;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoStringUtils;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds no per-parse state, only the static singleton, so one instance can serve every registered
 * element type.
 */
public class MessageElementProvider implements org.jivesoftware.smack.provider.PacketExtensionProvider {

	private static final String TAG = MessageElementProvider.class.getSimpleName();
	
	private static MessageElementProvider instance = null;
	
	/**
	 * Must run before Smack parses incoming messages, because elements whose name and namespace
	 * were never registered here are not routed to this provider.
	 */
	public static void register()
	{
		final MessageElementType[] enumTypeList = MessageElementType.values();

		for ( MessageElementType enumType : enumTypeList )
		{
			org.jivesoftware.smack.provider.ProviderManager.addExtensionProvider(enumType.getName(), enumType.getNamespace(), getInstance());
		}		
	}
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static MessageElementProvider getInstance()
	{
		if( instance == null )
			instance = new MessageElementProvider();
		return instance;
	}

	@Override
	public org.jivesoftware.smack.packet.PacketExtension parseExtension(XmlPullParser parser) throws IOException, XmlPullParserException {
		// The parser sits on the element's start tag here, so its name and namespace identify
		// which branch of the switch handles it.
		final String elementName = parser.getName();
		final String elementNS = parser.getNamespace();
		
		org.jivesoftware.smack.packet.PacketExtension extension = null;
		
		// fromString maps the pair back to the constant used at registration, and that constant
		// selects the parsing branch.
		MessageElementType type = MessageElementType.fromString(elementName, elementNS);
		switch(type)
		{
		case TAGS:
		{
			extension = new TagsElement(elementName, elementNS);
			// nextText reads the element's whole text content and leaves the parser on the
			// element's end tag.
			final String tags = parser.nextText();
			((TagsElement)extension).setTags(tags);
			break;
		}
		case SERVER_RECEIPT:
		case CLIENT_RECEIPT:
		case DISPLAYED_RECEIPT:
		{
			// All three receipt kinds share one class and are told apart by the element name and
			// namespace stored on it; id is null when the attribute is missing.
			final String id= parser.getAttributeValue(null, "id");;
			extension = new ReceiptElement(elementName, elementNS, id);
			break;
		}
		case SMS_RECEIPT:
		{
			extension = SmsReceiptElement.parse(parser);
			break;
		}
		case SERVER_REQUEST:
		case CLIENT_REQUEST:
		{
			// Requests carry no id attribute, so the same receipt class is built with a null id.
			extension = new ReceiptElement(elementName, elementNS, null);
			break;
		}
		case ELVAVO_IDENTITY:
		{
			ElvavoIdentity identity = new ElvavoIdentity();
			extension= identity;
			// Attributes are read before nextText because nextText moves the parser off the start
			// tag, after which its attributes can no longer be read.
			identity.setIdentityId(parser.getAttributeValue(null, "id"));
			identity.setTypeFromName(parser.getAttributeValue(null, "type"));
			final String identityValue = parser.nextText();		
			identity.setValue(identityValue);
			break;
		}
		case ELVAVO_ADDRESSES:
		{
			MessageAddresses addresses= new MessageAddresses();
			extension= addresses;
			
			// The loop begins on the addresses start tag itself, which is not named address and so
			// adds nothing. Each address child adds its type and jid, and the walk ends on the
			// closing addresses tag.
			while (true) {
				int eventType = parser.getEventType();

				if (eventType == XmlPullParser.START_TAG) {
					String name = parser.getName();
					if(name.equals("address"))
					{
						final String addressType= parser.getAttributeValue(null, "type");
						final String jid = parser.getAttributeValue(null, "jid");
						addresses.add(MessageAddresses.Type.fromString(addressType), jid);
					}
				}
				else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equalsIgnoreCase("addresses"))
						break;
				}
				parser.next();
			}

			break;
		}	

		case XMPP_DELAY:
		{
			DelayElement ts = new DelayElement();
			extension = ts;
			// Only the stamp attribute is kept, as an unparsed string.
			final String stamp= parser.getAttributeValue(null, "stamp");
			ts.setStamp(stamp);
			break;
		}
		case MESSAGE_THEME:
		{	
			ThemeElement theme = new ThemeElement();
			extension = theme;
			final String themeStr= parser.nextText();
			theme.setTheme(themeStr);
			break;
		}
				
		case CHATSTATES_ACTIVE:
		{
			// All five chat states build the same class; which state it is stays recorded in the
			// element name passed in.
			extension = new ChatStateElement(elementName, elementNS);
			break;
		}
		case CHATSTATES_COMPOSING:
		{
			extension = new ChatStateElement(elementName, elementNS);
			break;
		}
		case CHATSTATES_PAUSED:
		{
			extension = new ChatStateElement(elementName, elementNS);
			break;
		}
		case CHATSTATES_INACTIVE:
		{
			extension = new ChatStateElement(elementName, elementNS);
			break;
		}
		case CHATSTATES_GONE:
		{
			extension = new ChatStateElement(elementName, elementNS);
			break;
		}
		case GROUP_JOINED: {
			final GroupJoinedElement element = new GroupJoinedElement();
			extension = element;
			// This loop calls next before checking, so the joined start tag itself is never
			// examined. Group and member children are handed to their own parse methods, and null
			// results are dropped.
			while(true) {
				parser.next();
				final int eventType = parser.getEventType();
				if (eventType == XmlPullParser.START_TAG) {
					final String name = parser.getName();
					switch (name) {
						case "group": {
							final ChatGroup group = ChatGroup.parse(parser);
							if (group != null) {
								element.addGroup(group);
							}
							break;
						}
						case "member": {
							final ElvavoChatMember member = ElvavoChatMember.parse(parser);
							if (member != null) {
								element.addMember(member);
							}
							break;
						}
						default:
							// Unknown children are logged and otherwise skipped; parsing goes on
							// with the next event.
							ElvavoLog.error(TAG, "<joined> NOT SUPPORTED XML TAG:" + name);
							break;
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// The walk stops at the closing joined tag or, if that never comes, at the end
					// of the document.
					if (parser.getName().equalsIgnoreCase("joined")) break;
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}
			}
			break;
		}
		case GROUP_LEFT: {
			final GroupLeftElement element = new GroupLeftElement();
			extension = element;
			// Same walk as for joined, but only member children are collected; anything else is
			// logged.
			while(true) {
				parser.next();
				final int eventType = parser.getEventType();
				if (eventType == XmlPullParser.START_TAG) {
					final String name = parser.getName();
					if (name.equals("member")) {
						final ElvavoChatMember member = ElvavoChatMember.parse(parser);
						if (member != null) {
							element.addMember(member);
						}
					} else {
						ElvavoLog.error(TAG, "<left> NOT SUPPORTED XML TAG: " + name);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equalsIgnoreCase("left")) break;
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}
			}
			break;
		}
		case GROUP_PROPERTIES: {
			final GroupPropertiesElement element = new GroupPropertiesElement();
			extension = element;
			// This loop starts on the properties start tag itself, which is not a property, so it
			// is logged as unsupported before the first next call.
			while(true) {
				final int eventType = parser.getEventType();
				if (eventType == XmlPullParser.START_TAG) {
					final String name = parser.getName();
					if (name.equals("property")) {
						String propertyName = parser.getAttributeValue(null, "name");
						String propertyValue = parser.getAttributeValue(null, "value");
						String setOn = parser.getAttributeValue("", "setOn");
						// Element text takes priority over the value attribute: a property named
						// color with value red and text blue stores blue, while an empty element
						// falls back to red.
						String text = parser.nextText();
						if ((text == null) || (text.isEmpty() == true)) {
							text = propertyValue;
						}
						element.putProperty(propertyName, text, setOn);
					} else {
						ElvavoLog.error(TAG, "<properties> NOT SUPPORTED XML TAG:" + name);
					}
				}
				// The event type is fetched again because nextText has moved the parser to the
				// property's end tag, which does not match properties, so the walk continues.
				if (parser.getEventType() == XmlPullParser.END_TAG) {
					if (parser.getName().equalsIgnoreCase("properties")) break;
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}
				parser.next();
			}
			break;
		}
		case GROUP_ROLES: {
			final GroupRolesElement groupRolesElement = new GroupRolesElement();
			extension = groupRolesElement;
			// Same walk as for left, collecting member children until the closing roles tag.
			while(true) {
				parser.next();
				final int eventType = parser.getEventType();
				if (eventType == XmlPullParser.START_TAG) {
					final String name = parser.getName();
					if (name.equals("member")) {
						final ElvavoChatMember member = ElvavoChatMember.parse(parser);
						if (member != null) {
							groupRolesElement.addMember(member);
						}
					} else {
						ElvavoLog.error(TAG, "<roles> NOT SUPPORTED XML TAG: " + name);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equalsIgnoreCase("roles")) break;
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				}
			}
			break;
		}
		case GROUP_ERROR: {
			GroupErrorElement groupErrorElement = new GroupErrorElement();
			extension = groupErrorElement;
			// Only the code attribute is kept, found by scanning every attribute name of the start
			// tag.
			final int attributeCount = parser.getAttributeCount();
			for (int i = 0; i < attributeCount; i++) {
				if ("code".equals(parser.getAttributeName(i))) {
					groupErrorElement.setCode(parser.getAttributeValue(i));
				}
			}

			String text = null;
			// If nextText throws, for instance because the element holds child tags, text stays
			// null and no message is set.
			try {
				text = parser.nextText();
			} catch (Exception e) {
			}

			if (!TextUtils.isEmpty(text)) {
				groupErrorElement.setMessage(text);
			}

			break;
		}
		case GROUP: {
			GroupElement groupExtension = new GroupElement();
			extension = groupExtension;
			groupExtension.setRoomId(parser.getAttributeValue(null, "id"));
			// version is optional; a non-numeric value is logged and leaves the version unset,
			// while the room id is stored even when it is missing.
			final String groupVersion = parser.getAttributeValue(null, "version");
			if (groupVersion != null) {
				try {
					final long version = Long.parseLong(groupVersion);
					groupExtension.setVersion(version);
				} catch (NumberFormatException e) {
					ElvavoLog.error("Failed to parse group extension's version attribute!");
				}
			}
			break;
		}
		case EMBEDDED_DATA:{
			// The parser begins on the element's own start tag, so the first pass reads cid,
			// max-age and type before nextText consumes the content. nextText leaves the parser on
			// the matching end tag, so the loop ends in that same pass; if the start tag is never
			// matched, the extension stays null.
			while (true) {
				if(XmlPullParser.START_TAG == parser.getEventType() 
					&& parser.getName().equals(MessageElementType.EMBEDDED_DATA.getName())){
					final String cid = parser.getAttributeValue(null, "cid");
					final String maxAge = parser.getAttributeValue(null, "max-age");
					final String dataType = parser.getAttributeValue(null, "type");
					extension = new EmbeddedDataElement(parser.nextText());
					((EmbeddedDataElement)extension).setCid(cid);
					((EmbeddedDataElement)extension).setMaxAge(maxAge);
					((EmbeddedDataElement)extension).setType(dataType);					
				}
				
				int eventType = parser.getEventType();
				
				if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equalsIgnoreCase(MessageElementType.EMBEDDED_DATA.getName()))
						break;
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					// end of element
					break;
				}
				parser.next();
			}
			break;
		}
		case EMBEDDED_FILE:{
			
			EmbeddedFileElement embeddedFileElement= new EmbeddedFileElement();
			extension= embeddedFileElement;
			
			while (true) {
				// Attributes come from the element's own start tag and the URL from a url child's
				// text. Size and duration are parsed only when present, so a missing attribute
				// leaves the field at its default, while a non-numeric one throws
				// NumberFormatException out of parseExtension.
				if(XmlPullParser.START_TAG == parser.getEventType()){
					final String name = parser.getName();
					if (name.equals(MessageElementType.EMBEDDED_FILE.getName())){						
						embeddedFileElement.name = ElvavoStringUtils.unescapeXml( parser.getAttributeValue(null, "name") );
						embeddedFileElement.mimeType = parser.getAttributeValue(null, "mime-type");
						embeddedFileElement.thumbnailCid = parser.getAttributeValue(null, "thumbnail_cid");
						String sizeStr = parser.getAttributeValue(null, "size");
						if ( null != sizeStr )
						{
							embeddedFileElement.size = Long.parseLong(sizeStr);
						}
						String durationStr = parser.getAttributeValue(null, "duration");
						if ( null != durationStr )
						{
							embeddedFileElement.duration = Float.parseFloat(durationStr);
						}
						embeddedFileElement.date = parser.getAttributeValue(null, "date");
						embeddedFileElement.expires = parser.getAttributeValue(null, "expires");
					} else if (name.equals("url")) {
						embeddedFileElement.url = parser.nextText();
					}
				}				
				int eventType = parser.getEventType();
				
				if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equalsIgnoreCase(MessageElementType.EMBEDDED_FILE.getName()))
						break;
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					// end of element
					break;
				}
				parser.next();
			}
			break;
		}
		case XMPP_GEOLOC:{
			// -1 marks a coordinate that was missing or empty; lat text 22.3 with empty lon text
			// gives latitude 22.3 and longitude -1. Tag names are matched case-insensitively.
			double latitude = -1;
			double longitude = -1;
			while (true) {
				if(XmlPullParser.START_TAG == parser.getEventType()){
					String currentTag = parser.getName();
					if ("lat".equalsIgnoreCase(currentTag)) {
						String strLatitude = parser.nextText();
						if (strLatitude != null && strLatitude.isEmpty() == false) {
							latitude = Double.parseDouble(strLatitude);
						} else {
							latitude = -1;
						}
					} else if ("lon".equalsIgnoreCase(currentTag)) {
						String strLongitude = parser.nextText();
						if (strLongitude != null && strLongitude.isEmpty() == false) {
							longitude = Double.parseDouble(strLongitude);
						} else {
							longitude = -1;
						}
					}
				}
				if (XmlPullParser.END_TAG == parser.getEventType()) {
					if (MessageElementType.XMPP_GEOLOC.getName().equalsIgnoreCase(parser.getName())) {
						break;
					}
				} else if (XmlPullParser.END_DOCUMENT == parser.getEventType()) {
					break;
				}
				parser.next();
			}
			// The element is built after the walk, so it carries the last values read for each
			// coordinate.
			extension = new GeolocElement(latitude, longitude);
			break;
		}		
		case XMPP_NICK: {
			extension = new NickElement();
			// The text of the element's own start tag becomes the nickname; nextText leaves the
			// parser on the closing tag, so the loop ends in the same pass.
			while (true) {
				if (XmlPullParser.START_TAG == parser.getEventType()) {
					String currentTag = parser.getName();
					if (MessageElementType.XMPP_NICK.getName().equalsIgnoreCase(currentTag)) {
						String nick = parser.nextText();
						((NickElement) extension).setNickname(nick);
					}
				}
				if (XmlPullParser.END_TAG == parser.getEventType()) {
					if (MessageElementType.XMPP_NICK.getName().equalsIgnoreCase(parser.getName())) {
						break;
					}
				} else if (XmlPullParser.END_DOCUMENT == parser.getEventType()) {
					break;
				}
				parser.next();
			}
			break;
		}
		case EPHEMERAL: {
			extension = new EphemeralElement();
			while (true) {
				if (XmlPullParser.START_TAG == parser.getEventType()) {
					// ttl is read at every start tag met before the closing tag. Missing or empty
					// values give -1, ttl 30 yields 30, and ttl abc is logged and yields -1.
					final String ttlString = parser.getAttributeValue(null, "ttl");
					if (Strings.isNullOrEmpty(ttlString)) {
						((EphemeralElement) extension).ttl = -1;
					} else {
						try {
							((EphemeralElement) extension).ttl = Integer.valueOf(ttlString);
						} catch (Exception ex) {
							ElvavoLog.errorWithThrowable(TAG, "Failed to parse ttl", ex);
							((EphemeralElement) extension).ttl = -1;
						}
					}
				}
				// Terminating condition
				if (XmlPullParser.END_TAG == parser.getEventType()) {
					if (MessageElementType.EPHEMERAL.getName().equalsIgnoreCase(parser.getName())) {
						break;
					}
				} else if (XmlPullParser.END_DOCUMENT == parser.getEventType()) {
					break;
				}
				parser.next();
			}
			break;
		}
		case RESOURCE: {
			// metadataMap collects attribute children and is handed to the resource only when the
			// closing metadata tag is reached.
			HashMap<String, String> metadataMap = null;
			EmbeddedResource resourceElement = null;
			while (true) {
				// Start tag
				if(XmlPullParser.START_TAG == parser.getEventType()) {
					final String name = parser.getName();
					if (name.equalsIgnoreCase(MessageElementType.RESOURCE.getName())) {
						final String resourceId = parser.getAttributeValue(null, "id");
						final String packageId = parser.getAttributeValue(null, "packageId");
						final String resourceType = parser.getAttributeValue(null, "type");
						final String resourceSubtype = parser.getAttributeValue(null, "network");
						// Only remote resources are specialised by their network attribute,
						// compared case-insensitively with the content type names. For example,
						// type remote with network youtube builds a YoutubeResource, while any
						// other type or network builds a plain EmbeddedResource.
						if (EmbeddedResource.ResourceType.remote.name().equalsIgnoreCase(resourceType)) {
							if (IM800Message.MessageContentType.youtube.name().equalsIgnoreCase(resourceSubtype)) {
								resourceElement = new YoutubeResource();
							} else if (IM800Message.MessageContentType.youku.name().equalsIgnoreCase(resourceSubtype)) {
								resourceElement = new YoukuResource();
							} else if (IM800Message.MessageContentType.itunes.name().equalsIgnoreCase(resourceSubtype)) {
								resourceElement = new ITunesResource();
							} else {
								resourceElement = new EmbeddedResource();
							}
						} else {
							resourceElement = new EmbeddedResource();
						}
						resourceElement.resourceId = resourceId;
						resourceElement.packageId = packageId;
						resourceElement.setType(resourceType);
					} else if (name.equalsIgnoreCase("metadata")) {
						metadataMap = new HashMap<String, String>();
					} else if (name.equalsIgnoreCase("attribute")) {
						// An attribute outside a metadata element still gets a map, but that map
						// reaches the resource only through a later closing metadata tag.
						if (metadataMap == null) {
							metadataMap = new HashMap<String, String>();
						}
						String attributeValue;
						final String attributeName = parser.getAttributeValue(null, "name");
						// If nextText fails, the raw text at the current event is stored instead,
						// and unescaping is applied only on success.
						try {
							attributeValue = parser.nextText();
							attributeValue = ElvavoStringUtils.unescapeXml(attributeValue);
						} catch (Exception ex) {
							attributeValue = parser.getText();
						}
						metadataMap.put(attributeName, attributeValue);
					}
				}
				// End tag
				if (XmlPullParser.END_TAG == parser.getEventType()) {
					// Terminating condition
					if (parser.getName().equalsIgnoreCase(MessageElementType.RESOURCE.getName())) {
						// 'resource' element terminates
						break;
					}
					// Fulfill metadata info to resource element
					else if (parser.getName().equalsIgnoreCase("metadata")) {
						if (resourceElement == null) {
							ElvavoLog.wtf("EmbeddedResource is null but provided with metadata! What is this?");
						} else {
							resourceElement.setMetadata(metadataMap);
						}
					}
				}
				// Terminating condition
				else if (XmlPullParser.END_DOCUMENT == parser.getEventType()) {
					break;
				}
				parser.next();
			}
			// resourceElement stays null when no resource start tag was seen, so parseExtension
			// then returns null.
			extension = resourceElement;
			break;
		}
		case FEATURE: {
			// Only the req attribute of the element's own start tag is stored; the name used for
			// matching start and end tags comes from FeatureElement itself.
			extension = new FeatureElement();
			while (true) {
				if (XmlPullParser.START_TAG == parser.getEventType()
						&& parser.getName().equalsIgnoreCase(((FeatureElement)extension).getElementName())) {
					((FeatureElement)extension).setReq(parser.getAttributeValue(null, "req"));
				}
				if (XmlPullParser.END_TAG == parser.getEventType()) {
					if (parser.getName().equalsIgnoreCase(((FeatureElement)extension).getElementName())) {
						break;
					}
				} else if (XmlPullParser.END_DOCUMENT == parser.getEventType()) {
					break;
				}
				parser.next();
			}
			break;
		}
		case UNSUPPORTED: {
			// No content is read; an empty marker object is returned.
			extension = new UnsupportedElement();
			break;
		}
		case EVENT: {
			// Reads a user profile delivered in an event's "items" node

			UserProfile profile = null;
			// currentTag records that a profile start tag was seen, so attribute children
			// appearing before any profile are ignored.
			String currentTag = null;
			Event<UserProfile> event = null;

			while (true) {
				if (XmlPullParser.START_TAG == parser
						.getEventType()) {
					String name = parser.getName();
					if ("items".equalsIgnoreCase(name)) {
						String node = parser.getAttributeValue(null, "node");;
						// Only items with this node create the event; any other node leaves event
						// null.
						if (node.equalsIgnoreCase("urn:elvavo:user:profile")) {
							event = new Event<UserProfile>(
									MessageElementType.EVENT
											.getName(),
									MessageElementType.EVENT
											.getNamespace(),
									Event.EventType.UserProfile);
						}
					}
					else if ("profile".equalsIgnoreCase(name)) {
						profile = new UserProfile();
						currentTag = name;
					} else if ("attribute".equalsIgnoreCase(name)
							&& currentTag != null
							&& currentTag.equalsIgnoreCase("profile")) {
						// Attributes count only after a <profile> start tag; each one's text
						// becomes a profile property under its name attribute.
						String property = parser.getAttributeValue(
								null, "name");

						String value = "";
						value = parser.nextText();

						profile.setProperty(property, value);
					}
				}
				// The profile is attached at its closing tag, and only if an event already exists.
				// The extension is set at the closing event tag or at the end of the document, so
				// it is null when no matching items node appeared.
				if (XmlPullParser.END_TAG == parser.getEventType()) {
					String name = parser.getName();

					if (name.equalsIgnoreCase(MessageElementType.EVENT
							.getName())) {
						extension = event;
						break;
					} else if ("profile".equalsIgnoreCase(name)) {
						if (event != null) {
							event.setProfile(profile);
						} else {
							ElvavoLog.wtf("What is this event?");
						}
						
					}
				} else if (XmlPullParser.END_DOCUMENT == parser
						.getEventType()) {
					// end of element
					extension = event;
					break;
				}
				parser.next();
			}
			break;
		}
		case NOTE:{			
			NoteElement noteElement= new NoteElement();
			extension= noteElement;
			
			while (true) {
				if(XmlPullParser.START_TAG == parser.getEventType()){
					final String name = parser.getName();
					// The note text is taken from the element's own start tag; nextText leaves the
					// parser on its end tag, ending the loop in the same pass.
					if (name.equalsIgnoreCase(MessageElementType.NOTE.getName())){
						((NoteElement)extension).setNote(parser.nextText());		
					}
				}
				
				int eventType = parser.getEventType();
				
				if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equalsIgnoreCase(MessageElementType.NOTE.getName()))
						break;
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					// end of element
					break;
				}
				parser.next();
			}
			break;
		}
		case CUSTOM_JOINED:
			// address is read from the element's own start tag before the loop moves the parser.
			final String address = parser.getAttributeValue(null, "address");
			String metadata = null;
			while (true) {
				if (XmlPullParser.START_TAG == parser.getEventType()) {
					// On the first pass the parser is on the element's start tag, so nextText
					// reads its text as the metadata and leaves the parser on its end tag.
					metadata = parser.nextText();
				}
				final int eventType = parser.getEventType();

				if (XmlPullParser.END_TAG == eventType ||
						XmlPullParser.END_DOCUMENT == eventType) {
					// An empty or missing address drops the element and returns null. Otherwise a
					// member of type CUSTOM, marked active and carrying the metadata, is wrapped
					// in a CustomJoinedElement.
					if (TextUtils.isEmpty(address)) {
						ElvavoLog.error(TAG, "No agent id in custom join message!");
						break;
					}

					// End tag or end of document

					final ElvavoChatMember member = new ElvavoChatMember(address);
					member.setType(ElvavoChatType.CUSTOM);
					member.setActive(true);
					member.setMetadata(metadata);
					final CustomJoinedElement element = new CustomJoinedElement();
					element.setMember(member);
					extension = element;
					break;
				}
				parser.next();
			}
			break;
		case INQUIRY_TERMINATED:
			// No content is read for this marker element.
			extension = new InquiryTerminatedElement();
			break;
		default:
			// Any other type is logged as an error and yields a null extension.
			extension = null;
			ElvavoLog.error("Serious Error! Cannot parse this TAG:" + type.getName() + " namespace:" + type.getNamespace());
		}
				
		return extension;
	}

}
