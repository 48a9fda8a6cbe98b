/*
 * Defines the XMPP message and presence extensions the chat layer builds and reads, one nested
 * class per kind, all extending a shared Element base that holds a fixed element name and
 * namespace. Each element serializes itself in toXML: openTag starts the tag, appendAttribute adds
 * each attribute and drops nulls, and wrap either self-closes the tag or puts inner XML inside it.
 * Text content is escaped by each caller before it reaches wrap. Embedded data, embedded files and
 * remote resources also round-trip through JSON via the shared Jackson helpers at the end, which
 * log failures and return null instead of throwing.
 */
package com.elvavo.chat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.AllocationsExtension;
import com.elvavo.json.JsonMapper;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ElvavoStringUtils;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.m800.sdk.IM800Message;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmppDateTime;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The message elements the SDK sends and receives (MessageElementType lists their names and
 * namespaces). MessageElementProvider parses them; each one writes its own XML.
 */
public class MessageElementFactory {

    /**
     * Log tag used by every nested class and by the static JSON helpers at the bottom.
     */
    private static final String TAG = MessageElementFactory.class.getSimpleName();

    /**
     * The outer class is only a namespace for the nested element types and the JSON helpers, so it
     * cannot be instantiated.
     */
    private MessageElementFactory() {
    }

    /**
     * A message element with a fixed name and namespace.
     */
    public static abstract class Element implements ElvavoMessage.MessageElement, PacketExtension {
        /**
         * Both fields are excluded from JSON, so serializing a subclass writes only its payload
         * and not the tag name and namespace, which the subclass constructor fixes.
         */
        @JsonIgnore
        private final String elementName;
        @JsonIgnore
        private final String namespace;

        /**
         * Subclasses that serve several tag names (tags, receipts, chat states) pass the name and
         * namespace directly. The others use the MessageElementType overload.
         */
        protected Element(String elementName, String namespace) {
            this.elementName = elementName;
            this.namespace = namespace;
        }

        /**
         * Delegates to the string constructor with the name and namespace the type reports.
         */
        protected Element(MessageElementType type) {
            this(type.getName(), type.getNamespace());
        }

        @Override
        @JsonIgnore
        public String getElementName() {
            return elementName;
        }

        @Override
        @JsonIgnore
        public String getNamespace() {
            return namespace;
        }

        /**
         * The opening tag without its closing "&gt;".
         */
        protected StringBuilder openTag() {
            // The namespace is appended without escaping. Callers add attributes to the returned
            // builder and then finish it with "/>" or pass it to wrap. For name "tags" and
            // namespace "urn:elvavo" the result is <tags xmlns="urn:elvavo".
            return new StringBuilder().append("<").append(elementName).append(" xmlns=\"").append(namespace).append("\"");
        }

        /**
         * A null value writes nothing, so optional fields vanish from the tag. Any other value
         * goes through String.valueOf, so numbers and boxed types work, and is then XML-escaped.
         * For example, name "ttl" with value 30 appends ttl="30" preceded by a space.
         */
        protected static void appendAttribute(StringBuilder sb, String name, Object value) {
            if (value != null) {
                sb.append(" ").append(name).append("=\"").append(ElvavoStringUtils.escapeXml(String.valueOf(value))).append("\"");
            }
        }

        /**
         * Writes the element around the given inner XML; an empty inner part gives an empty element.
         */
        protected String wrap(StringBuilder openTag, String inner) {
            // TextUtils.isEmpty treats null and "" alike, so callers pass null for no content. A
            // loop over zero items that yields "" also collapses to a self-closing tag.
            if (TextUtils.isEmpty(inner)) {
                return openTag.append("/>").toString();
            }
            // The inner part is inserted as it is. Callers escape plain text themselves but pass
            // child-element XML through unchanged.
            return openTag.append(">").append(inner).append("</").append(elementName).append(">").toString();
        }

        @Override
        public String toString() {
            // Delegates to toXML, so logging or string concatenation shows the element's wire
            // form.
            return toXML().toString();
        }
    }

    /**
     * &lt;tags xmlns="urn:elvavo"&gt;…&lt;/tags&gt;: free text tags; "notification" marks a system
     * notification, "MALocationShare" a location share.
     */
    public static class TagsElement extends Element {
        /**
         * Raw text stored unescaped; escaping happens only when the element is written.
         */
        private String tags;

        public TagsElement(String elementName, String namespace) {
            super(elementName, namespace);
        }

        public TagsElement() {
            this(MessageElementType.TAGS.getName(), MessageElementType.TAGS.getNamespace());
        }

        public String getTags() {
            return tags;
        }

        public void setTags(String tags) {
            this.tags = tags;
        }

        public boolean isNotification() {
            // This is a substring test, so tag text containing "notification" anywhere counts.
            // Null tags count as not a notification.
            return tags != null && tags.contains("notification");
        }

        @Override
        public CharSequence toXML() {
            // Null tags give a self-closing element. The text is escaped here because wrap inserts
            // it unchanged.
            return wrap(openTag(), tags == null ? null : ElvavoStringUtils.escapeXml(tags));
        }
    }

    /**
     * Delivery receipts and their requests (XEP-0184 and the server and displayed receipts). The id
     * names the message acknowledged.
     */
    public static class ReceiptElement extends Element {
        /**
         * Fixed at construction. The type-only constructor leaves it null, which omits the id
         * attribute from the XML.
         */
        private final String receiptId;

        public ReceiptElement(String elementName, String namespace, String receiptId) {
            super(elementName, namespace);
            this.receiptId = receiptId;
        }

        public ReceiptElement(MessageElementType type) {
            // Used for request-style elements that carry no id.
            this(type.getName(), type.getNamespace(), null);
        }

        public String getReceiptId() {
            return receiptId;
        }

        @Override
        public CharSequence toXML() {
            // Always self-closing; the id is the only attribute and it is optional.
            StringBuilder sb = openTag();
            appendAttribute(sb, "id", receiptId);
            return sb.append("/>").toString();
        }
    }

    /**
     * A chat state (XEP-0085): active, composing, paused, inactive or gone.
     */
    public static class ChatStateElement extends Element {
        public ChatStateElement(String elementName, String namespace) {
            super(elementName, namespace);
        }

        public ChatStateElement(MessageElementType type) {
            super(type);
        }

        @Override
        public CharSequence toXML() {
            // A chat state has no attributes or content; the tag name alone carries the state.
            return openTag().append("/>").toString();
        }
    }

    /**
     * Delayed delivery (XEP-0203): when the server first received an offline message.
     */
    public static class DelayElement extends Element {
        /**
         * Kept as the raw string. getDate parses it again on every call rather than caching a
         * Date.
         */
        private String stamp;

        public DelayElement() {
            super(MessageElementType.XMPP_DELAY);
        }

        public String getStamp() {
            return stamp;
        }

        public void setStamp(String stamp) {
            this.stamp = stamp;
        }

        /**
         * The stamp as sent (XEP-0082 date and time).
         */
        public String getTimestamp() {
            return stamp;
        }

        /**
         * The stamp as a date, or null when it is missing or cannot be read.
         */
        public Date getDate() {
            // A missing stamp returns null without logging; only a stamp that fails to parse is
            // logged.
            if (stamp == null) {
                return null;
            }
            try {
                // A ParseException becomes a null result, so callers must check for null rather
                // than catch.
                return XmppDateTime.parseDate(stamp);
            } catch (ParseException e) {
                ElvavoLog.error(TAG, "Cannot parse delay stamp: " + stamp);
                return null;
            }
        }

        @Override
        public CharSequence toXML() {
            StringBuilder sb = openTag();
            appendAttribute(sb, "stamp", stamp);
            return sb.append("/>").toString();
        }
    }

    /**
     * Bits of binary (XEP-0231): small Base64 data such as a thumbnail or an ephemeral image.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
            isGetterVisibility = JsonAutoDetect.Visibility.NONE)
    public static class EmbeddedDataElement extends Element implements IM800Message.InnerData {
        /**
         * With field visibility ANY and getter detection off, Jackson maps exactly these four
         * fields by their names. The interface getters, getFileSize included, never appear in the
         * JSON, and unknown properties in stored JSON are ignored.
         */
        public String data;
        private String cid;
        private String maxAge;
        private String type;

        public EmbeddedDataElement() {
            super(MessageElementType.EMBEDDED_DATA);
        }

        /**
         * Sets only the Base64 payload. cid, type and max-age stay null and are left out of the
         * XML.
         */
        public EmbeddedDataElement(String data) {
            this();
            this.data = data;
        }

        @Override
        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }

        @Override
        public String getCid() {
            return cid;
        }

        public void setCid(String cid) {
            this.cid = cid;
        }

        @Override
        public String getMaxAge() {
            return maxAge;
        }

        public void setMaxAge(String maxAge) {
            this.maxAge = maxAge;
        }

        @Override
        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        /**
         * The size of the decoded data in bytes.
         */
        @Override
        public long getFileSize() {
            // Estimates the decoded length from the Base64 length. Whitespace such as line breaks
            // is stripped first, then every 4 characters count as 3 bytes, computed in long
            // arithmetic. For example, "QUJD" followed by a newline strips to 4 characters, giving
            // 4 * 3 / 4 = 3 bytes. Null data counts as 0.
            return data == null ? 0 : (data.replaceAll("\\s", "").length() * 3L) / 4;
        }

        public String toJsonString() {
            // Returns null instead of throwing when Jackson fails; see writeJson.
            return writeJson(this);
        }

        public static EmbeddedDataElement fromJson(String json) {
            // Returns null for null or unreadable JSON.
            return readJson(json, EmbeddedDataElement.class);
        }

        @Override
        public CharSequence toXML() {
            // Attributes are written in the order cid, type, max-age, and null ones are skipped.
            // The data goes in as text unescaped; the Base64 alphabet contains no XML-special
            // characters.
            StringBuilder sb = openTag();
            appendAttribute(sb, "cid", cid);
            appendAttribute(sb, "type", type);
            appendAttribute(sb, "max-age", maxAge);
            return wrap(sb, data);
        }
    }

    /**
     * A file shared through the file server: its name, type, size, length and download URL.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
            isGetterVisibility = JsonAutoDetect.Visibility.NONE)
    public static class EmbeddedFileElement extends Element implements IM800Message.FileInfo {
        /**
         * As in EmbeddedDataElement, Jackson reads and writes these fields directly. The JSON keys
         * are therefore the field names (mimeType, thumbnailCid), not the hyphenated or
         * underscored XML attribute names.
         */
        public String name;
        public String mimeType;
        public String thumbnailCid;
        /**
         * Defaults to 0. It is boxed and always written, so a default element carries size="0".
         */
        public long size;
        /**
         * Only a positive duration is written to XML, so 0 means none.
         */
        public float duration;
        public String date;
        public String expires;
        public String url;

        public EmbeddedFileElement() {
            super(MessageElementType.EMBEDDED_FILE);
        }

        @Override
        public String getMIMEType() {
            return mimeType;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public long getSize() {
            return size;
        }

        @Override
        public String getCreationDate() {
            return date;
        }

        @Override
        public String getExpiration() {
            return expires;
        }

        @Override
        public float getDuration() {
            return duration;
        }

        public String toJsonString() {
            return writeJson(this);
        }

        public static EmbeddedFileElement fromJson(String json) {
            return readJson(json, EmbeddedFileElement.class);
        }

        /**
         * Reads the stored form: JSON, or the element's XML as older rows hold it.
         */
        public static EmbeddedFileElement fromString(String value) {
            // Null input returns null without logging.
            if (value == null) {
                return null;
            }
            // Leading whitespace is ignored when choosing the format. Input whose first non-blank
            // character is '<' is parsed as XML; anything else is parsed as JSON.
            if (value.trim().startsWith("<")) {
                try {
                    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    // With namespace processing on, the parser resolves the xmlns declaration, so
                    // the element's namespace is available from the parser rather than as a plain
                    // attribute.
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                    parser.setInput(new StringReader(value));
                    // Advances from the document start to the element's start tag before the
                    // parser is handed to the provider.
                    parser.nextTag();
                    PacketExtension extension = com.elvavo.channel.provider.MessageElementProvider.getInstance().parseExtension(parser);
                    // The provider may return any extension type. Anything other than a file
                    // element, including null, yields null.
                    return extension instanceof EmbeddedFileElement ? (EmbeddedFileElement) extension : null;
                } catch (XmlPullParserException | IOException e) {
                    // Parse errors and I/O errors are logged and yield null, matching the JSON
                    // path's behaviour on bad input.
                    ElvavoLog.errorWithThrowable(TAG, "Cannot read file element", e);
                    return null;
                }
            }
            // Non-XML input goes to Jackson; malformed JSON also yields null.
            return fromJson(value);
        }

        @Override
        public CharSequence toXML() {
            // Attribute order is fixed: name, mime-type, size, duration, thumbnail_cid, date,
            // expires.
            StringBuilder sb = openTag();
            appendAttribute(sb, "name", name);
            appendAttribute(sb, "mime-type", mimeType);
            appendAttribute(sb, "size", size);
            if (duration > 0) {
                appendAttribute(sb, "duration", duration);
            }
            appendAttribute(sb, "thumbnail_cid", thumbnailCid);
            appendAttribute(sb, "date", date);
            appendAttribute(sb, "expires", expires);
            // The URL is the only child element and is escaped. Without a URL the element is
            // self-closing even when it has attributes.
            return wrap(sb, url == null ? null : "<url>" + ElvavoStringUtils.escapeXml(url) + "</url>");
        }
    }

    /**
     * Marks an ephemeral message: the content may be viewed for ttl seconds.
     */
    public static class EphemeralElement extends Element {
        /**
         * Defaults to 0 with the no-arg constructor. Because it is an int it is always written, so
         * a default element carries ttl="0".
         */
        public int ttl;

        public EphemeralElement() {
            super(MessageElementType.EPHEMERAL);
        }

        public EphemeralElement(int ttl) {
            this();
            this.ttl = ttl;
        }

        @Override
        public CharSequence toXML() {
            StringBuilder sb = openTag();
            appendAttribute(sb, "ttl", ttl);
            return sb.append("/>").toString();
        }
    }

    /**
     * A location (XEP-0080); -1 marks a missing coordinate.
     */
    public static class GeolocElement extends Element {
        public double latitude;
        public double longitude;

        public GeolocElement(double latitude, double longitude) {
            super(MessageElementType.XMPP_GEOLOC);
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public CharSequence toXML() {
            // Coordinates use Java's double-to-string form, so 22.3 stays 22.3 and 1 becomes 1.0.
            // The element is never self-closing, because the lat and lon children are always
            // present.
            return wrap(openTag(), "<lat>" + latitude + "</lat><lon>" + longitude + "</lon>");
        }
    }

    /**
     * The sender's nickname (XEP-0172).
     */
    public static class NickElement extends Element {
        private String nickname;

        public NickElement() {
            super(MessageElementType.XMPP_NICK);
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        @Override
        public CharSequence toXML() {
            // A null nickname gives a self-closing element; otherwise the text is escaped before
            // wrap inserts it.
            return wrap(openTag(), nickname == null ? null : ElvavoStringUtils.escapeXml(nickname));
        }
    }

    /**
     * Marks content this client version cannot show.
     */
    public static class UnsupportedElement extends Element {
        public UnsupportedElement() {
            super(MessageElementType.UNSUPPORTED);
        }

        @Override
        public CharSequence toXML() {
            // No attributes or content; only the tag is written.
            return openTag().append("/>").toString();
        }
    }

    /**
     * &lt;f xmlns="urn:elvavo:feature"&gt;: features the client asks for; an available presence
     * carries the allocations request in it.
     */
    public static class FeatureElement extends Element {
        /**
         * Written as the req attribute, and left out when null.
         */
        private String req;
        /**
         * Its buildXml output becomes the element's content without escaping, because it is
         * already XML.
         */
        private AllocationsExtension allocations;

        public FeatureElement() {
            super(MessageElementType.FEATURE);
        }

        public String getReq() {
            return req;
        }

        public void setReq(String req) {
            this.req = req;
        }

        public AllocationsExtension getAllocations() {
            return allocations;
        }

        public void setAllocations(AllocationsExtension allocations) {
            this.allocations = allocations;
        }

        @Override
        public CharSequence toXML() {
            StringBuilder sb = openTag();
            appendAttribute(sb, "req", req);
            return wrap(sb, allocations == null ? null : allocations.buildXml());
        }
    }

    /**
     * The note of a subscription request.
     */
    public static class NoteElement extends Element {
        private String note;

        public NoteElement() {
            super(MessageElementType.NOTE);
        }

        public String getNote() {
            return note;
        }

        public void setNote(String note) {
            this.note = note;
        }

        @Override
        public CharSequence toXML() {
            // A null note gives a self-closing element; otherwise the text is escaped.
            return wrap(openTag(), note == null ? null : ElvavoStringUtils.escapeXml(note));
        }
    }

    /**
     * Extended addressing (XEP-0033): the recipients of a multicast message or a file share.
     */
    public static class MessageAddresses extends Element {

        /**
         * The constant names equal the XEP-0033 type attribute values, so name() and valueOf
         * translate between them directly.
         */
        public enum Type {
            to, cc, bcc, replyto, replyroom, noreply;

            /**
             * An unknown or missing type reads as to.
             */
            public static Type fromString(String value) {
                // valueOf throws NullPointerException for null and IllegalArgumentException for an
                // unknown name, and catching Exception covers both. So "replyto" gives replyto,
                // while null or "foo" gives to.
                try {
                    return Type.valueOf(value);
                } catch (Exception e) {
                    return to;
                }
            }
        }

        /**
         * A list of pairs, unlike a map, keeps insertion order and allows the same type or jid to
         * appear more than once.
         */
        private final List<Map.Entry<Type, String>> addresses = new ArrayList<Map.Entry<Type, String>>();

        public MessageAddresses() {
            super(MessageElementType.ELVAVO_ADDRESSES);
        }

        public void add(Type type, String jid) {
            // A null jid is dropped, so callers can pass optional addresses without checking them
            // first.
            if (jid != null) {
                addresses.add(new java.util.AbstractMap.SimpleEntry<Type, String>(type, jid));
            }
        }

        /**
         * Builds a new list on each call, in insertion order. A type with no addresses gives an
         * empty list, never null.
         */
        public List<String> getAddresses(Type type) {
            List<String> result = new ArrayList<String>();
            for (Map.Entry<Type, String> address : addresses) {
                if (address.getKey() == type) {
                    result.add(address.getValue());
                }
            }
            return result;
        }

        public boolean isEmpty() {
            return addresses.isEmpty();
        }

        /**
         * Each entry becomes a self-closing address child. The type needs no escaping because it
         * is an enum constant name. With no addresses the whole element is self-closing.
         */
        public String toXml() {
            StringBuilder inner = new StringBuilder();
            for (Map.Entry<Type, String> address : addresses) {
                inner.append("<address type=\"").append(address.getKey().name()).append("\" jid=\"")
                        .append(ElvavoStringUtils.escapeXml(address.getValue())).append("\"/>");
            }
            return wrap(openTag(), inner.toString());
        }

        @Override
        public CharSequence toXML() {
            // Returns the same text as toXml; this override only adapts it to the interface
            // method.
            return toXml();
        }
    }

    /**
     * One named property of a group room, with the time it was set.
     */
    public static class RoomProperty {
        /**
         * Immutable. GroupPropertiesElement replaces a changed property with a new instance rather
         * than editing it.
         */
        private final String name;
        private final String value;
        private final String setOn;

        public RoomProperty(String name, String value, String setOn) {
            this.name = name;
            this.value = value;
            this.setOn = setOn;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String getSetOn() {
            return setOn;
        }

        public String toXml() {
            // Uses Element's attribute writer, so name and setOn are escaped and left out when
            // null. A null value gives a self-closing property tag, while the value "Team" gives
            // <property name="…">Team</property>.
            StringBuilder sb = new StringBuilder("<property");
            Element.appendAttribute(sb, "name", name);
            Element.appendAttribute(sb, "setOn", setOn);
            if (value == null) {
                return sb.append("/>").toString();
            }
            return sb.append(">").append(ElvavoStringUtils.escapeXml(value)).append("</property>").toString();
        }
    }

    /**
     * An agent joined a custom chat room.
     */
    public static class CustomJoinedElement extends Element {
        private ElvavoChatMember member;

        public CustomJoinedElement() {
            super(MessageElementType.CUSTOM_JOINED);
        }

        public ElvavoChatMember getMember() {
            return member;
        }

        public void setMember(ElvavoChatMember member) {
            this.member = member;
        }

        @Override
        public CharSequence toXML() {
            StringBuilder sb = openTag();
            if (member != null) {
                // The member's jid goes in the address attribute and its escaped metadata becomes
                // the text. A member without metadata gives a self-closing element that still
                // carries the address.
                appendAttribute(sb, "address", member.getJid());
            }
            return wrap(sb, member == null || member.getMetadata() == null ? null : ElvavoStringUtils.escapeXml(member.getMetadata()));
        }
    }

    /**
     * The inquiry of a custom chat room has ended.
     */
    public static class InquiryTerminatedElement extends Element {
        public InquiryTerminatedElement() {
            super(MessageElementType.INQUIRY_TERMINATED);
        }

        @Override
        public CharSequence toXML() {
            return openTag().append("/>").toString();
        }
    }

    /**
     * &lt;group xmlns="jabber:client" id="…" version="…"/&gt;: the group room a group message
     * belongs to, and the room version the sender saw.
     */
    public static class GroupElement extends Element {
        private String roomId;
        /**
         * -1 means no version is known. toXML writes the attribute only for values of 0 or more,
         * so an element built from just a room id carries only id.
         */
        private long version = -1;

        public GroupElement() {
            super(MessageElementType.GROUP);
        }

        public GroupElement(String roomId) {
            this();
            this.roomId = roomId;
        }

        public String getRoomId() {
            return roomId;
        }

        public void setRoomId(String roomId) {
            this.roomId = roomId;
        }

        public long getVersion() {
            return version;
        }

        public void setVersion(long version) {
            this.version = version;
        }

        @Override
        public CharSequence toXML() {
            StringBuilder sb = openTag();
            appendAttribute(sb, "id", roomId);
            if (version >= 0) {
                appendAttribute(sb, "version", version);
            }
            return sb.append("/>").toString();
        }
    }

    /**
     * A group operation failed: the code and an optional text.
     */
    public static class GroupErrorElement extends Element {
        private String code;
        private String message;

        public GroupErrorElement() {
            super(MessageElementType.GROUP_ERROR);
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * The text the server added to the error, if any.
         */
        public String getExtraMessage() {
            // Returns the same field as getMessage.
            return message;
        }

        @Override
        public CharSequence toXML() {
            StringBuilder sb = openTag();
            appendAttribute(sb, "code", code);
            // The code is an attribute and the message is escaped text. With neither set, the
            // element is an empty self-closing tag.
            return wrap(sb, message == null ? null : ElvavoStringUtils.escapeXml(message));
        }
    }

    /**
     * Members joined a group; a new group comes with its full state.
     */
    public static class GroupJoinedElement extends Element {
        /**
         * Taken from the first group added unless it was set directly before. Later groups do not
         * change it.
         */
        public String groupId;
        private final List<ChatGroup> groups = new ArrayList<ChatGroup>();
        private final List<ElvavoChatMember> members = new ArrayList<ElvavoChatMember>();

        public GroupJoinedElement() {
            super(MessageElementType.GROUP_JOINED);
        }

        /**
         * While groupId is still null the group's id is read, so the first group passed must not
         * be null.
         */
        public void addGroup(ChatGroup group) {
            groups.add(group);
            if (groupId == null) {
                groupId = group.getGroupId();
            }
        }

        public List<ChatGroup> getGroups() {
            // A read-only view backed by the live list, so groups added later show through it.
            return Collections.unmodifiableList(groups);
        }

        public void addMember(ElvavoChatMember member) {
            members.add(member);
        }

        public List<ElvavoChatMember> getMembers() {
            return Collections.unmodifiableList(members);
        }

        @Override
        public CharSequence toXML() {
            // Groups are written before members, each through its own toXml. With neither, the
            // element is self-closing.
            StringBuilder inner = new StringBuilder();
            for (ChatGroup group : groups) {
                inner.append(group.toXml());
            }
            for (ElvavoChatMember member : members) {
                inner.append(member.toXml());
            }
            return wrap(openTag(), inner.toString());
        }
    }

    /**
     * Members left a group.
     */
    public static class GroupLeftElement extends Element {
        private final List<ElvavoChatMember> members = new ArrayList<ElvavoChatMember>();

        public GroupLeftElement() {
            super(MessageElementType.GROUP_LEFT);
        }

        public void addMember(ElvavoChatMember member) {
            members.add(member);
        }

        public List<ElvavoChatMember> getMembers() {
            return Collections.unmodifiableList(members);
        }

        @Override
        public CharSequence toXML() {
            // Members are written in the order they were added. An empty list gives a self-closing
            // element.
            StringBuilder inner = new StringBuilder();
            for (ElvavoChatMember member : members) {
                inner.append(member.toXml());
            }
            return wrap(openTag(), inner.toString());
        }
    }

    /**
     * Group properties changed (name, image, theme, notification...).
     */
    public static class GroupPropertiesElement extends Element {
        /**
         * Keyed by property name, with insertion order kept. Putting a name again replaces its
         * entry but keeps its first position, so the XML order is the order in which names were
         * first seen.
         */
        private final Map<String, RoomProperty> properties = new LinkedHashMap<String, RoomProperty>();

        public GroupPropertiesElement() {
            super(MessageElementType.GROUP_PROPERTIES);
        }

        public void putProperty(String name, String value, String setOn) {
            properties.put(name, new RoomProperty(name, value, setOn));
        }

        public Collection<RoomProperty> getProperties() {
            // A read-only live view of the values, in that same order.
            return Collections.unmodifiableCollection(properties.values());
        }

        @Override
        public CharSequence toXML() {
            StringBuilder inner = new StringBuilder();
            for (RoomProperty property : properties.values()) {
                inner.append(property.toXml());
            }
            return wrap(openTag(), inner.toString());
        }
    }

    /**
     * Member roles changed (role 1 is admin).
     */
    public static class GroupRolesElement extends Element {
        private final List<ElvavoChatMember> members = new ArrayList<ElvavoChatMember>();

        public GroupRolesElement() {
            super(MessageElementType.GROUP_ROLES);
        }

        public void addMember(ElvavoChatMember member) {
            members.add(member);
        }

        public List<ElvavoChatMember> getMembers() {
            return Collections.unmodifiableList(members);
        }

        @Override
        public CharSequence toXML() {
            // Same layout as the left and joined lists: each member writes itself, and no members
            // gives a self-closing element.
            StringBuilder inner = new StringBuilder();
            for (ElvavoChatMember member : members) {
                inner.append(member.toXml());
            }
            return wrap(openTag(), inner.toString());
        }
    }

    /**
     * The chat theme of a message or room.
     */
    public static class ThemeElement extends Element {
        private String theme;

        public ThemeElement() {
            super(MessageElementType.MESSAGE_THEME);
        }

        public String getTheme() {
            return theme;
        }

        public void setTheme(String theme) {
            this.theme = theme;
        }

        @Override
        public CharSequence toXML() {
            // A null theme gives a self-closing element; otherwise the text is escaped.
            return wrap(openTag(), theme == null ? null : ElvavoStringUtils.escapeXml(theme));
        }
    }

    /**
     * The result of an SMS sent through the server:
     * &lt;receipt xmlns="urn:elvavo:sms" status="success" successCount="…" smsCount="…" errorCode="…" cost="…"/&gt;.
     */
    public static class SmsReceiptElement extends Element {
        /**
         * Boxed types let an absent or unparsable attribute stay null; appendAttribute then omits
         * it on output.
         */
        private String status;
        private Integer successCount;
        private Integer smsCount;
        private Integer errorCode;
        private Double cost;

        public SmsReceiptElement() {
            super(MessageElementType.SMS_RECEIPT);
        }

        public String getStatus() {
            return status;
        }

        public Integer getSuccessCount() {
            return successCount;
        }

        public Integer getSmsCount() {
            return smsCount;
        }

        public Integer getErrorCode() {
            return errorCode;
        }

        public Double getCost() {
            return cost;
        }

        /**
         * Reads the attributes at the parser's start tag and leaves it on the matching end tag.
         * Numbers that do not parse stay null.
         */
        public static SmsReceiptElement parse(XmlPullParser parser) throws IOException, XmlPullParserException {
            SmsReceiptElement element = new SmsReceiptElement();
            // A null namespace argument reads the unqualified attribute.
            element.status = parser.getAttributeValue(null, "status");
            element.successCount = parseInteger(parser.getAttributeValue(null, "successCount"));
            element.smsCount = parseInteger(parser.getAttributeValue(null, "smsCount"));
            element.errorCode = parseInteger(parser.getAttributeValue(null, "errorCode"));
            // Cost is parsed separately from the integer fields because it is a decimal; a bad
            // value is logged and the field stays null.
            String cost = parser.getAttributeValue(null, "cost");
            if (cost != null) {
                try {
                    element.cost = Double.valueOf(cost);
                } catch (NumberFormatException e) {
                    ElvavoLog.error(TAG, "Bad SMS cost: " + cost);
                }
            }
            // Skips anything nested in the receipt until its matching end tag, so the caller
            // resumes after this element. The END_DOCUMENT check ends the loop on truncated input.
            // For a self-closing receipt the parser reports a start tag and then an end tag, so
            // one next() ends the loop.
            String name = parser.getName();
            while (!(parser.getEventType() == XmlPullParser.END_TAG && name.equals(parser.getName()))
                    && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                parser.next();
            }
            return element;
        }

        /**
         * "3" gives 3, while "3.5" or "" is logged and gives null. Null input returns null without
         * logging.
         */
        private static Integer parseInteger(String value) {
            if (value == null) {
                return null;
            }
            try {
                return Integer.valueOf(value);
            } catch (NumberFormatException e) {
                ElvavoLog.error(TAG, "Bad number in SMS receipt: " + value);
                return null;
            }
        }

        @Override
        public CharSequence toXML() {
            StringBuilder sb = openTag();
            appendAttribute(sb, "status", status);
            // Boxed numbers go through String.valueOf, so a cost of 0.5 is written as 0.5 and null
            // counts are omitted.
            appendAttribute(sb, "successCount", successCount);
            appendAttribute(sb, "smsCount", smsCount);
            appendAttribute(sb, "errorCode", errorCode);
            appendAttribute(sb, "cost", cost);
            return sb.append("/>").toString();
        }
    }

    /**
     * A resource on another site (video, song), described by metadata attributes.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static abstract class RemoteResource extends EmbeddedResource {
        /**
         * Jackson maps this field directly. setMetadata swaps a null argument for an empty map, so
         * the field stays non-null after that call.
         */
        public HashMap<String, String> metadata = new HashMap<String, String>();

        protected RemoteResource() {
            // Every remote resource sets the inherited type to remote; each subclass supplies only
            // its network name.
            type = ResourceType.remote;
        }

        @Override
        public void setMetadata(HashMap<String, String> metaData) {
            this.metadata = metaData == null ? new HashMap<String, String>() : metaData;
        }

        @JsonIgnore
        public String getMetadata(String name) {
            // An absent name returns null.
            return metadata.get(name);
        }

        @Override
        @JsonIgnore
        protected String getMetaDataToXML() {
            // Always emits a metadata element, even for an empty map. Names and values are both
            // escaped. HashMap iteration order is unspecified, so the order of attributes in the
            // XML is not fixed.
            StringBuilder sb = new StringBuilder("<metadata>");
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                sb.append("<attribute name=\"").append(ElvavoStringUtils.escapeXml(entry.getKey())).append("\">")
                        .append(ElvavoStringUtils.escapeXml(entry.getValue())).append("</attribute>");
            }
            return sb.append("</metadata>").toString();
        }
    }

    /**
     * The network name is the matching content-type constant's name.
     */
    public static class YoutubeResource extends RemoteResource {
        @Override
        public String getNetwork() {
            return IM800Message.MessageContentType.youtube.name();
        }

        /**
         * Jackson builds the instance through the no-arg constructor, so type is already remote
         * before the fields are filled. Returns null on failure.
         */
        public static YoutubeResource fromJson(String json) {
            return readJson(json, YoutubeResource.class);
        }
    }

    /**
     * Same as the YouTube resource, with the youku network name.
     */
    public static class YoukuResource extends RemoteResource {
        @Override
        public String getNetwork() {
            return IM800Message.MessageContentType.youku.name();
        }

        public static YoukuResource fromJson(String json) {
            return readJson(json, YoukuResource.class);
        }
    }

    /**
     * Same as the YouTube resource, with the itunes network name.
     */
    public static class ITunesResource extends RemoteResource {
        @Override
        public String getNetwork() {
            return IM800Message.MessageContentType.itunes.name();
        }

        public static ITunesResource fromJson(String json) {
            return readJson(json, ITunesResource.class);
        }
    }

    /**
     * A publish-subscribe event (XEP-0060) whose items the SDK reads; user profile updates
     * arrive this way.
     */
    public static class Event<T> extends Element {

        /**
         * UserProfile is the only kind the enum defines.
         */
        public enum EventType {
            UserProfile
        }

        public final EventType type;
        /**
         * Filled only through setProfile; getItems returns a read-only view of it.
         */
        private final List<T> items = new ArrayList<T>();

        public Event(String elementName, String namespace, EventType type) {
            super(elementName, namespace);
            this.type = type;
        }

        /**
         * Because of erasure, the cast to T is not checked when the item is added. A null profile
         * is ignored.
         */
        @SuppressWarnings("unchecked")
        public void setProfile(UserProfile profile) {
            if (profile != null) {
                items.add((T) profile);
            }
        }

        public List<T> getItems() {
            return Collections.unmodifiableList(items);
        }

        @Override
        public CharSequence toXML() {
            // The node name is fixed, and items that are not UserProfile instances are skipped.
            // Even with no items the inner text holds the items wrapper, so the element is never
            // self-closing.
            StringBuilder inner = new StringBuilder("<items node=\"urn:elvavo:user:profile\">");
            for (T item : items) {
                if (item instanceof UserProfile) {
                    inner.append("<item>")
                            .append(new com.elvavo.channel.packet.extension.UserProfileExtension((UserProfile) item).toXmlString())
                            .append("</item>");
                }
            }
            return wrap(openTag(), inner.append("</items>").toString());
        }
    }

    /**
     * The client's network, sent with its available presence:
     * &lt;network xmlns="urn:elvavo:network" type="wifi" operator="…"/&gt;.
     */
    public static class Network extends Element {
        /**
         * Both fields are set only by fromContext. Either may stay null, and a null field is left
         * out of the XML.
         */
        private String type;
        private String operator;

        public Network() {
            // The name and namespace are given as literal strings rather than through
            // MessageElementType.
            super("network", "urn:elvavo:network");
        }

        public String getType() {
            return type;
        }

        public String getOperator() {
            return operator;
        }

        /**
         * Reads the active connection's kind (wifi, mobile...) and the mobile operator. Either is
         * left out when unknown.
         */
        public static Network fromContext(Context context) {
            Network network = new Network();
            // A null context gives an element with no attributes, which writes as a bare
            // self-closing tag.
            if (context == null) {
                return network;
            }
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // A missing service or no active connection leaves type null.
                NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
                if (info != null) {
                    // Lowercased with a fixed locale, so "WIFI" becomes "wifi" whatever the device
                    // language, avoiding locale-specific case rules.
                    network.type = info.getTypeName() == null ? null : info.getTypeName().toLowerCase(java.util.Locale.US);
                }
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // An empty operator string is treated like a missing one and leaves operator null.
                if (tm != null && !TextUtils.isEmpty(tm.getNetworkOperator())) {
                    network.operator = tm.getNetworkOperator();
                }
            } catch (Exception e) {
                // Any exception, such as a SecurityException when a permission is missing, is
                // logged. Values read before the failure are kept.
                ElvavoLog.errorWithThrowable(TAG, "Cannot read the network state", e);
            }
            return network;
        }

        @Override
        public CharSequence toXML() {
            StringBuilder sb = openTag();
            appendAttribute(sb, "type", type);
            appendAttribute(sb, "operator", operator);
            return sb.append("/>").toString();
        }
    }

    /**
     * Any Jackson failure is logged and turned into null, so callers receive null rather than an
     * exception.
     */
    private static String writeJson(Object value) {
        try {
            return JsonMapper.getObjectMapper().writeValueAsString(value);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable(TAG, "Cannot write " + value.getClass().getSimpleName(), e);
            return null;
        }
    }

    /**
     * Null input returns null without logging. A read or mapping error is logged with the target
     * class name and also returns null, so a null result covers both cases.
     */
    private static <T> T readJson(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            return JsonMapper.getObjectMapper().readValue(json, type);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable(TAG, "Cannot read " + type.getSimpleName(), e);
            return null;
        }
    }
}
