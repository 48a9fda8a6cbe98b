/*
 * Wraps one chat message and links an XMPP stanza (a Smack Message) with its stored
 * ChatMessageRecord and the media and SMS rows, which load only when first needed. Factories build
 * an instance from an incoming packet, a stored record, a cursor row or a new outgoing target, and
 * toPacket turns an instance back into a stanza. The extension list is the one place every element
 * lookup searches, by name and namespace; getElement, getMessageId, getChatType and the insert
 * helpers all read it. Records, participants and media rows pass through the instance's
 * ObjectContext, and nothing reaches the database until saveAll runs, as in insertToDatabase or
 * setLocalFilePath.
 */
package com.elvavo.chat;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.m800.sdk.IM800Message;
import com.m800.sdk.IM800Participant;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.connect.object.ElvavoDataObject;
import com.elvavo.database.ChatMessageRecord;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.MediaItemRecord;
import com.elvavo.database.ObjectContext;
import com.elvavo.database.SocialContact;
import com.elvavo.management.messages.enums.SocialNetworkType;
import com.elvavo.notification.PushNotification;
import com.elvavo.utils.AesCrypto;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.PhoneNumberParser;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;

public class ElvavoMessage implements IM800Message, ElvavoDataObject, Cloneable
{
    /**
     * Marker for typed message elements. getElement casts found extensions to it, and addElement
     * stores only elements that are also a PacketExtension.
     */
    public static interface MessageElement {
    }

    /**
     * Log tag, taken from the simple class name.
     */
    private static final String TAG = ElvavoMessage.class.getSimpleName();

    // Messages already built, keyed by message id
    public static final Map<String, WeakReference<ElvavoMessage>> messageCache = Maps.newConcurrentMap();

    /**
     * Every element the message carries. findExtension scans this list, so each typed getter here
     * depends on it. A copy-on-write list lets a scan run over a snapshot while elements are added
     * or removed.
     */
    protected final List<PacketExtension> extensions = Lists.newCopyOnWriteArrayList();
    /**
     * Unit of work for this message: records created or fetched through it stay cached until
     * saveAll writes them, and uncacheObject drops a record before that happens.
     */
    protected final ObjectContext context = new ObjectContext();

    /**
     * Stored form of the message. Content type, message type, direction, room id and status are
     * all read from and written to this record. The factories here always set it before returning.
     */
    protected ChatMessageRecord record = null;
    /**
     * Bare JID of the signed-in user, read from user settings when the instance is built;
     * asOutgoing uses it as the sender and as the prefix of new ids.
     */
    protected String localJid = null;
    protected String from = null;
    protected String to = null;
    protected String body = null;
    protected String thread = null;
    /**
     * Stanza id. It is the last fallback in getMessageId, and toPacket prefers it over
     * getMessageId.
     */
    protected String packetId = null;
    /**
     * Lifetime of an ephemeral payload. getEphemeralTtl and getEphemeralTimeLimit report it only
     * while the content type is ephemeral and report 0 otherwise.
     */
    protected int ephemeralTtl = 0;

    protected PushNotification notification = null;
    protected XMPPError error = null;

    /**
     * Media row for media content types, loaded on demand by ensureMediaContent and cleared by
     * asOutgoing so a new record gets its own row.
     */
    private MediaItemRecord mediaContent = null;
    /**
     * SMS row for SMS messages, loaded on demand by ensureSmsMessage; getLoadedSmsMessage returns
     * it without loading.
     */
    private DBSmsMessage smsMessage = null;

    @Override
    public InnerData getEmbeddedData() {
        // Reads the embedded-data element from the extension list. The result is null when the
        // message has none, or after getEphemeralImageByte has taken it out.
        return getEmbeddedDataElement();
    }

    /**
     * Instances come only from the static factories, so record and localJid are always set before
     * any caller sees the object.
     */
    private ElvavoMessage() {
    }

    /**
     * Turns an incoming stanza into a message. The steps run in a fixed order: packet id first,
     * then extensions, then the record fetched by id, then addresses, type, content type, media
     * rows and room id. Each step reads state the earlier ones set. The direction is always
     * INCOMING.
     */
    public static ElvavoMessage fromPacket(Message message) {
        EmbeddedResource resource;

        ElvavoMessage elvavoMessage = new ElvavoMessage();
        // Read before the packet id is filled in, because a missing id is built from this JID.
        elvavoMessage.localJid = ElvavoDatabase.UserSettings.currentUser.getString();

        // A stanza without an id gets one made of the local JID followed by the current millis.
        // The id is written back into the packet so both sides agree.
        if (message.getPacketID() == null)
        {
            message.setPacketID(elvavoMessage.localJid + System.currentTimeMillis());
        }
        // Needed here because getMessageId, called a few steps later, falls back to packetId while
        // no receipt element or record exists yet.
        elvavoMessage.packetId = message.getPacketID();

        resource = null;
        // Every extension is copied into the message. The one resource element that matches both
        // name and namespace is also kept aside; if there are several, the last one wins.
        for (PacketExtension packetExtension : message.getExtensions()) {
            String namespace = packetExtension.getNamespace();
            String elementName = packetExtension.getElementName();
            boolean foundResource = MessageElementType.RESOURCE.getName().equalsIgnoreCase(elementName) && MessageElementType.RESOURCE.getNamespace().equalsIgnoreCase(namespace);

            if (foundResource) {
                resource = (EmbeddedResource) packetExtension;
            }

            elvavoMessage.extensions.add(packetExtension);
        }

        // For a receipt stanza this is the id of the acknowledged message, taken from the receipt
        // element. Otherwise it is the packet id, because record is still null at this point.
        String msgId = elvavoMessage.getMessageId();
        // Fetches the stored record for this id through the message's context. The id is set again
        // on the next line so the record carries it in any case.
        elvavoMessage.record = DatabaseObjectFactory.ChatMessageDao.getChatMessage(msgId, true, elvavoMessage.context);
        elvavoMessage.record.setMessageId(msgId);
        // From and to keep only the bare address; the resource part after the slash is dropped.
        elvavoMessage.from = StringUtils.parseBareAddress(message.getFrom());
        elvavoMessage.to = StringUtils.parseBareAddress(message.getTo());
        elvavoMessage.body = message.getBody();
        // Maps the Smack type to the record type by enum name. Any failure, such as a missing type
        // or a name with no matching constant, makes the message type error.
        try {
            elvavoMessage.record.setMessageType(MessageType.fromString(message.getType().name()));
        } catch (Exception e) {
            elvavoMessage.record.setMessageType(MessageType.error);
        }

        elvavoMessage.getRecord().setDirection(MessageDirection.INCOMING);

        String thread = message.getThread();
        if (thread != null) {
            elvavoMessage.thread = thread;
        }

        elvavoMessage.error = message.getError();

        MessageElementFactory.EmbeddedDataElement embeddedData = elvavoMessage.getEmbeddedDataElement();
        MessageElementFactory.EmbeddedFileElement embeddedFile = elvavoMessage.getEmbeddedFileElement();

        // Starts from normal. Later steps overwrite it in a fixed order, resource, then embedded
        // file, then ephemeral data, so the last matching element decides the final type.
        elvavoMessage.setContentType(MessageContentType.normal);
        if (resource != null) {
            try {
                // The resource's type string must name a ResourceType constant exactly. Any other
                // value throws, is caught below, and leaves the content type at normal with no
                // media row linked.
                EmbeddedResource.ResourceType resourceType = EmbeddedResource.ResourceType.valueOf(resource.getType());

                switch (resourceType) {
                    case animation:
                        elvavoMessage.setContentType(MessageContentType.animation);
                        break;
                    case sticker:
                        elvavoMessage.setContentType(MessageContentType.sticker);
                        break;
                    case voice_sticker:
                        elvavoMessage.setContentType(MessageContentType.voice_sticker);
                        break;
                    // A remote resource is classified by the concrete element class. A remote
                    // resource of another class keeps the normal type.
                    case remote:
                        if (resource instanceof MessageElementFactory.YoukuResource) {
                            elvavoMessage.setContentType(MessageContentType.youku);
                        } else if (resource instanceof MessageElementFactory.YoutubeResource) {
                            elvavoMessage.setContentType(MessageContentType.youtube);
                        } else if (resource instanceof MessageElementFactory.ITunesResource) {
                            elvavoMessage.setContentType(MessageContentType.itunes);
                        }
                        break;
                    default:
                        break;
                }

                // Runs after setContentType on purpose, because ensureMediaContent creates the
                // media row only when the record's content type is a media type.
                if (elvavoMessage.ensureMediaContent())
                    elvavoMessage.mediaContent.setEmbeddedResource(resource);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Only these three MIME types change the content type. A file with another MIME type keeps
        // whatever type the resource step set, and is attached to a media row only if that type is
        // a media type.
        if (embeddedFile != null) {
            if ("image/jpeg".equalsIgnoreCase(embeddedFile.mimeType))
                elvavoMessage.setContentType(MessageContentType.image);
            else if ("video/mp4".equalsIgnoreCase(embeddedFile.mimeType))
                elvavoMessage.setContentType(MessageContentType.video);
            else if ("audio/mp4a-latm".equalsIgnoreCase(embeddedFile.mimeType))
                elvavoMessage.setContentType(MessageContentType.audio);

            if (elvavoMessage.ensureMediaContent())
                elvavoMessage.mediaContent.setEmbeddedFile(embeddedFile);
        }

        // An ephemeral element counts only when embedded data is present as well.
        if (embeddedData != null) {
            MessageElementFactory.EphemeralElement ephemeral = (MessageElementFactory.EphemeralElement) elvavoMessage.getElement(MessageElementType.EPHEMERAL);
            if (ephemeral != null) {
                elvavoMessage.setContentType(MessageContentType.ephemeral);
                elvavoMessage.ephemeralTtl = ephemeral.ttl;
                // Ephemeral payload is kept encrypted until it is viewed
                embeddedData.data = AesCrypto.encrypt(embeddedData.data);
            }

            // The data element that reaches the media row is the encrypted one, because the
            // encryption above changes the element in place.
            if (elvavoMessage.ensureMediaContent())
                elvavoMessage.mediaContent.setEmbeddedData(embeddedData);
        }


        // Room id depends on the message type. For groupchat it is the id from the group element,
        // if present. For chat it is the group id when one is present, and otherwise the peer's
        // formatted JID.
        if (elvavoMessage.record.getMessageType() != null) {
            switch (elvavoMessage.record.getMessageType()) {
                case groupchat:
                    String roomId = getGroupRoomId(message);
                    if (roomId != null)
                    {
                        elvavoMessage.getRecord().setRoomId(roomId);
                    }
                    break;
                case chat:
                    if (TextUtils.isEmpty(getGroupRoomId(message))) {
                        // For an incoming message the peer is the sender, built from the from
                        // address set above, which is why this runs after that step.
                        ElvavoChatMember peer = elvavoMessage.getPeer();
                        elvavoMessage.getRecord().setRoomId(peer.getFormattedJid());
                    }
                    else
                    {
                        elvavoMessage.getRecord().setRoomId(getGroupRoomId(message));
                    }
                    break;
                default:
                    break;
            }
        }

        // getChatType reports CUSTOM for messages from a host containing "widget" or with a CUSTOM
        // identity. Such messages store the sender as inquiry id and get the custom message type.
        if (elvavoMessage.getChatType() == ElvavoChatType.CUSTOM) {
            elvavoMessage.record.setInquiryId(elvavoMessage.getFrom());
            elvavoMessage.record.setMessageType(IM800Message.MessageType.custom);
        }

        return elvavoMessage;
    }

    /**
     * The group room a message belongs to travels in its &lt;group xmlns="jabber:client"/&gt; element.
     */
    private static String getGroupRoomId(Message message) {
        // Returns null when the element is missing or was parsed into some other class.
        PacketExtension group = message.getExtension(MessageElementType.GROUP.getName(), MessageElementType.GROUP.getNamespace());
        return group instanceof MessageElementFactory.GroupElement ? ((MessageElementFactory.GroupElement) group).getRoomId() : null;
    }

    /**
     * Builds a stanza from the message. Fields that are null are skipped, so the stanza keeps
     * Smack's own defaults for them.
     */
    public static Message toPacket(ElvavoMessage elvavoMessage) {
        Message message = new Message();
        // Prefers the stored packet id. Without one it uses getMessageId, which can be the id
        // carried by a receipt element.
        if (elvavoMessage.packetId != null) {
            message.setPacketID(elvavoMessage.packetId);
        } else {
            message.setPacketID(elvavoMessage.getMessageId());
        }

        if (elvavoMessage.from != null) {
            message.setFrom(elvavoMessage.from);
        }

        if (elvavoMessage.to != null) {
            message.setTo(elvavoMessage.to);
        }

        if (elvavoMessage.body != null) {
            message.setBody(elvavoMessage.body);
        }

        MessageType messageType = elvavoMessage.record.getMessageType();
        // Smack has no custom type, so custom messages go out with the stanza's default type.
        if (messageType != null && messageType != MessageType.custom) {
            message.setType(Message.Type.fromString(elvavoMessage.record.getMessageType().name()));
        }

        // Group and CUSTOM messages carry their room in a group element. A null room id adds
        // nothing.
        if (elvavoMessage.record.getMessageType() == MessageType.groupchat ||
                elvavoMessage.getChatType() == ElvavoChatType.CUSTOM) {
            if (elvavoMessage.record.getRoomId() != null) {
                message.addExtension(new MessageElementFactory.GroupElement(elvavoMessage.record.getRoomId()));
            }
        }

        if (elvavoMessage.thread != null) {
            message.setThread(elvavoMessage.thread);
        }

        if (elvavoMessage.error != null) {
            message.setError(elvavoMessage.error);
        }

        // The extensions are added after the fields above, in list order, so the stanza carries
        // every element held by the message.
        for (PacketExtension el : elvavoMessage.extensions) {
            message.addExtension(el);
        }

        return message;
    }

    public String toXml() {
        // Serialises through toPacket, so the XML shows exactly what would be sent; findExtension
        // and insertToDatabase use it in their error logs.
        Message m = toPacket(this);
        return m.toXML().toString();
    }

    /**
     * Rebuilds a message from a stored record. The database ids become addresses, and the elements
     * that fromPacket would have read from the stanza are restored: sender identity, tags, media
     * elements and geolocation.
     */
    public static ElvavoMessage fromRecord(ChatMessageRecord messageRecord) {
        ElvavoMessage message = new ElvavoMessage();
        message.localJid = ElvavoDatabase.UserSettings.currentUser.getString();
        message.record = messageRecord;
        // A stored message reuses its message id as the packet id, so toPacket sends it with the
        // same id.
        message.packetId = message.record.getMessageId();
        long senderId = message.record.getSenderId();
        long recipientId = message.record.getRecipientId();
        // A sender or recipient id of -1 means none was stored; the address is then left null.
        if (-1L != senderId) {
            DBChatParticipant sender = (DBChatParticipant) message.context.findById(ElvavoTable.ChatParticipant, senderId);
            if (null != sender) {
                message.setFrom(sender.getJid());

                // Only a sender with a social identity type gets its identity element back, and
                // getChatType later reads the chat type from that element.
                if (sender.getIdentityType() != null && sender.getIdentityType().isSocialType()) {
                    message.addElement(sender.getIdentity());
                }
            }
        }

        if (-1L != recipientId) {
            DBChatParticipant recipient = (DBChatParticipant) message.context.findById(ElvavoTable.ChatParticipant, recipientId);
            if (null != recipient) {
                message.setTo(recipient.getJid());
            }
        }
        if ( null != message.record.getContent()) {
            message.body = message.record.getContent();
        }

        // Tags go back into the extension list because getChatType and insertToDatabase look for
        // them there; addElement ignores a null value.
        message.addElement(message.record.getTags());

        // Loads the media row only for media content types. The stored data, file and resource
        // elements are then added back so the typed getters find them.
        if ( message.ensureMediaContent() ) {
            MessageElementFactory.EmbeddedDataElement embd = message.mediaContent.getEmbeddedData();
            MessageElementFactory.EmbeddedFileElement embf = message.mediaContent.getEmbeddedFile();
            EmbeddedResource embr = message.mediaContent.getEmbeddedResource();

            if ( null != embd )
                message.addElement(embd);
            if ( null != embf )
                message.addElement(embf);
            if ( null != embr )
                message.addElement(embr);

            MessageContentType contentType = message.record.getContentType();

            // A stored ephemeral message takes its remaining lifetime from the media row; every
            // other type leaves ephemeralTtl at 0.
            switch (contentType)
            {
                case ephemeral:
                    message.ephemeralTtl = message.mediaContent.getEphemeralTtl();
                    break;
                default:
                    break;
            }
        }

        if ( message.getRecord().getContentType() == MessageContentType.sms ) {
            message.ensureSmsMessage();
        }

        double latitude = message.record.getLatitude();
        double longitude = message.record.getLongitude();
        // -1 marks a message without location
        if (-1.0 != latitude && -1.0 != longitude)
        {
            message.addExtension(new MessageElementFactory.GeolocElement(latitude, longitude));
        }

        // Caches the record in the context so a later saveAll writes any change made to it.
        message.context.cacheObject(message.record);
        return message;
    }

    /**
     * Returns the live instance for the row's messageId if the weak cache still holds one.
     * Otherwise it builds a new instance from the row and caches it. An entry whose message has
     * been collected stays in the map until it is overwritten.
     */
    public static ElvavoMessage fromCursor(Cursor cursor) {
        ElvavoMessage message = null;
        String messageId = cursor.getString(cursor.getColumnIndex("messageId"));
        WeakReference<ElvavoMessage> ref = messageCache.get(messageId);

        if (ref != null) {
            message = ref.get();
            if (message != null) {
                return message;
            }
        }

        ChatMessageRecord record = DatabaseObjectFactory.newChatMessage();
        record.loadFromCursor(cursor);
        message = ElvavoMessage.fromRecord(record);
        WeakReference<ElvavoMessage> newRef = new WeakReference<ElvavoMessage>(message);
        messageCache.put(cursor.getString(cursor.getColumnIndex("messageId")), newRef);
        return message;
    }

    /**
     * Makes the given message a fresh outgoing one in place. It gets a new record from its
     * context, an id of the form localJid + ".out." + generateId(), a timestamp of now, and
     * localJid as the sender. The old record is dropped, so callers copy any fields they need
     * afterwards, as clone does.
     */
    public static ElvavoMessage asOutgoing(ElvavoMessage message) {
        message.record = (ChatMessageRecord) message.context.createObject(ElvavoTable.ChatMessage);
        String msgId = message.localJid + ".out." + generateId();

        message.record.setMessageId(msgId);
        message.packetId = message.record.getMessageId();
        message.record.setDirection(MessageDirection.OUTGOING);
        message.record.setDate(System.currentTimeMillis());
        message.setFrom(message.localJid);

        // The media and SMS rows belonged to the old record. Clearing them makes the ensure
        // methods load rows for the new record.
        message.mediaContent = null;
        message.smsMessage = null;

        return message;
    }
    /**
     * Starts a new outgoing message to a room or contact JID and caches it under its generated id.
     * localJid must be set before asOutgoing, because asOutgoing builds the id and sender from it.
     */
    public static ElvavoMessage createMessage(String targetJid, MessageType messageType) {
        ElvavoMessage message = new ElvavoMessage();
        message.localJid = ElvavoDatabase.UserSettings.currentUser.getString();
        asOutgoing(message);

        message.record.setRoomId(targetJid);
        message.record.setMessageType(messageType);


        WeakReference<ElvavoMessage> ref = new WeakReference<ElvavoMessage>(message);
        messageCache.put(message.record.getMessageId(), ref);
        return message;
    }

    public ChatMessageRecord getRecord() {
        return this.record;
    }

    public MediaItemRecord getMediaContent() {
        // Loads the media row first if the content type calls for one. The result is null for
        // non-media messages.
        ensureMediaContent();
        return mediaContent;
    }

    public DBSmsMessage getSmsMessage(){
        // Loads the SMS row first if the content type is sms. The result is null for other
        // messages.
        ensureSmsMessage();
        return smsMessage;
    }

    /**
     * Returns the SMS row only if it was already loaded, without touching the database.
     */
    public DBSmsMessage getLoadedSmsMessage(){
        return smsMessage;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        ElvavoMessage message = (ElvavoMessage) super.clone();
        asOutgoing(message);
        ChatMessageRecord cloneRecord = message.getRecord();
        if ( null != getRecord().getContent() ) {
            // Text from an incoming message is normalised before reuse, in the record and in the
            // body; outgoing text is copied as it is.
            if ( getRecord().getDirection() == MessageDirection.INCOMING) {
                cloneRecord.setContent(ElvavoStringUtils.normalizeText(getRecord().getContent()));
                message.body = ElvavoStringUtils.normalizeText(message.body);
            }
            else {
                cloneRecord.setContent(getRecord().getContent());
            }
        }
        cloneRecord.setRoomId(getRecord().getRoomId());
        // The content type must be on the copy's record before the ensureMediaContent call below,
        // or the copy would get no media row.
        cloneRecord.setContentType(getRecord().getContentType());
        cloneRecord.setStatus(getRecord().getStatus());

        cloneRecord.setSenderId(getRecord().getSenderId());
        cloneRecord.setRecipientId(getRecord().getRecipientId());

        // Both sides need a media row. If either is missing, for example for a non-media type, no
        // media fields are copied.
        if ( message.ensureMediaContent() && ensureMediaContent() ) {
            // An ephemeral payload is never copied
            if ( record.getContentType() != MessageContentType.ephemeral ) {
                message.mediaContent.setEmbeddedData(mediaContent.getEmbeddedData());
            }
            message.mediaContent.setEmbeddedFile(mediaContent.getEmbeddedFile());
            message.mediaContent.setEmbeddedResource(mediaContent.getEmbeddedResource());
            // The copy is never ephemeral in effect: its lifetime is zeroed even when the
            // original's is not.
            message.mediaContent.setEphemeralTtl(0);
            message.mediaContent.setFileLocalPath(mediaContent.getFileLocalPath());
            message.mediaContent.setRoomId(mediaContent.getRoomId());
            message.mediaContent.setType(mediaContent.getType());
        }
        return message;
    }

    public String getFrom() {
        return this.from;
    }

    public void setFrom(String jid) {
        this.from = jid;
    }

    public String getTo() {
        return this.to;
    }

    public void setTo(String jid) {
        this.to = jid;
    }

    public MessageContentType getContentType() {
        // Content type, message type and status live on the record, not on the instance, so these
        // setters change what insertToDatabase later saves.
        return record.getContentType();
    }

    public void setContentType(final MessageContentType contentType) {
        record.setContentType(contentType);
    }

    public void setMessageType(MessageType type) {
        record.setMessageType(type);
    }

    public void setStatus(MessageStatus status) {
        record.setStatus(status);
    }

    @Override
    public String getBody() {
        return this.body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setThread(String thread) {
        this.thread = thread;
    }

    public String getThread() {
        return this.thread;
    }

    public MessageElementFactory.EmbeddedDataElement getEmbeddedDataElement() {
        // Each getter finds its element by the name and namespace of its element type and returns
        // the first match, or null.
        return (MessageElementFactory.EmbeddedDataElement) getElement(MessageElementType.EMBEDDED_DATA);
    }

    public MessageElementFactory.EmbeddedFileElement getEmbeddedFileElement() {
        return (MessageElementFactory.EmbeddedFileElement) getElement(MessageElementType.EMBEDDED_FILE);
    }

    public EmbeddedResource getEmbeddedResource() {
        return (EmbeddedResource) getElement(MessageElementType.RESOURCE);
    }

    /**
     * Null when the message has no media row, for example a plain text message.
     */
    public String getLocalFilePath() {
        String localPath = null;

        if ( ensureMediaContent() ) {
            localPath = mediaContent.getFileLocalPath();
        }

        return localPath;
    }

    /**
     * Writes the path to the media row and at once saves everything cached in the context,
     * including any pending change to the message record.
     */
    public void setLocalFilePath(String filePath) {
        if ( ensureMediaContent() ) {
            mediaContent.setFileLocalPath(filePath);
            context.cacheObject(mediaContent);
            context.saveAll();
        }
    }

    @Override
    public boolean isEphemeralExist() {
        // True only for an incoming ephemeral message whose lifetime is still above zero.
        return ( MessageContentType.ephemeral == getContentType() ) &&
                (getRecord() != null) &&
                (getRecord().getDirection() == MessageDirection.INCOMING) &&
                (getEphemeralTtl() > 0);
    }

    // The payload can be read only once; it is removed from the message and the database
    @Override
    public byte[] getEphemeralImageByte() {
        // Takes the embedded-data element from the extension list when present and removes it.
        // Otherwise it uses the copy stored in the media row; with neither, it returns null.
        if ( MessageContentType.ephemeral == getContentType() && ensureMediaContent() ) {
            byte[] ephemeralImageByte = null;
            MessageElementFactory.EmbeddedDataElement embeddedData = getEmbeddedDataElement();

            if ( null == embeddedData ) {
                embeddedData = mediaContent.getEmbeddedData();
                if ( null == embeddedData ) {
                    return null;
                }
            }
            else {
                removeExtension(embeddedData);
            }
            // The stored payload and its lifetime are cleared and saved before the decrypt, so a
            // failed decrypt still uses up the payload.
            mediaContent.setEmbeddedData(null);
            mediaContent.setEphemeralTtl(0);
            context.saveAll();

            // The stored data is encrypted Base64 text. It is decrypted, then Base64-decoded into
            // the image bytes; a failed decrypt logs and returns null.
            String decrypted = AesCrypto.decrypt(embeddedData.getData());
            if (decrypted != null) {
                ephemeralImageByte = Base64.decode(decrypted, Base64.DEFAULT);
            } else {
                ElvavoLog.error("Error on decrypt ephemeralData!");
            }

            return ephemeralImageByte;
        }
        return null;
    }

    public int getEphemeralTtl() {
        // Reports 0 for any non-ephemeral content type, even if ephemeralTtl has been set.
        return MessageContentType.ephemeral == getContentType() ? ephemeralTtl : 0;
    }

    @Override
    public void setTtlForEphemeral(int ttl) {
        // Sets the raw value with no check on content type or sign.
        this.ephemeralTtl = ttl;
    }

    public boolean hasContent() {
        // Counts as content if there is a body or any embedded data, file or resource element; a
        // stanza carrying only receipts or chat states has none.
        return getBody() != null || getEmbeddedDataElement() != null || getEmbeddedFileElement() != null || getEmbeddedResource() != null;
    }

    @Override
    public String getMessageId() {
        String messageId = null;

        // Order of precedence: a client receipt, then a server receipt, then a displayed receipt
        // id; after those the record's id, then the packet id. A receipt therefore resolves to the
        // id of the message it acknowledges, not to its own stanza id.
        MessageElement el = getElement(MessageElementType.CLIENT_RECEIPT);
        if (el != null) {
            messageId = ((MessageElementFactory.ReceiptElement)el).getReceiptId();

        } else {
            el = getElement(MessageElementType.SERVER_RECEIPT);
            if (el != null) {
                messageId = ((MessageElementFactory.ReceiptElement)el).getReceiptId();

            } else {
                el = getElement(MessageElementType.DISPLAYED_RECEIPT);
                if (el != null) {
                    messageId = ((MessageElementFactory.ReceiptElement)el).getReceiptId();
                } else {
                    if (record != null) {
                        messageId = record.getMessageId();
                    } else if (packetId != null) {
                        messageId = packetId;
                    }
                }
            }
        }

        return messageId;
    }

    /**
     * Decides the chat type from the first rule that matches. An sms content type gives SMS, and a
     * groupchat type gives GROUP. Next, a team JID on the other side, or tags containing
     * "notification", gives SYSTEM_TEAM. After that comes a non-null identity type, then the
     * custom message type or a sender host containing "widget" (both CUSTOM), and finally NATIVE.
     */
    public ElvavoChatType getChatType()
    {
        final ElvavoChatType DEFAULT_TYPE = ElvavoChatType.NATIVE;

        MessageContentType contentType = getRecord().getContentType();
        MessageType messageType = getRecord().getMessageType();

        if (contentType == MessageContentType.sms)
        {
            return ElvavoChatType.SMS;
        }
        else if (messageType == MessageType.groupchat)
        {
            return ElvavoChatType.GROUP;
        }
        else
        {
            String jid = null;
            // The other side of the chat is the recipient for outgoing messages and the sender for
            // incoming ones.
            if(MessageDirection.OUTGOING == record.getDirection()){
                jid = getTo();
            }
            else{
                jid = getFrom();
            }

            // If the JID is not a team JID, the checks go on to tags and identity below.
            if(jid != null && ChatJids.isTeamJid(jid)){
                return ElvavoChatType.SYSTEM_TEAM;
            }
        }

        MessageElementFactory.TagsElement tagsElement = (MessageElementFactory.TagsElement) getElement(MessageElementType.TAGS);

        if (null != tagsElement) {
            String tags = tagsElement.getTags();

            if (null != tags) {
                if( tags.contains("notification")
                        )
                {
                    return ElvavoChatType.SYSTEM_TEAM;
                }
            }
        }

        ElvavoIdentity identity = (ElvavoIdentity) getElement(MessageElementType.ELVAVO_IDENTITY);
        if (identity != null)
        {
            ElvavoChatType type = identity.getType();
            if (type != null)
            {
                return type;
            }
        }

        if (messageType == MessageType.custom)
        {
            return ElvavoChatType.CUSTOM;
        }

        // parseServer returns the host part of the JID; a host containing "widget" marks a CUSTOM
        // chat.
        String senderJid = StringUtils.parseServer(getFrom());

        if (senderJid != null)
        {
            if (senderJid.contains("widget"))
            {
                return ElvavoChatType.CUSTOM;
            }
        }

        return DEFAULT_TYPE;
    }

    public ElvavoIdentity getIdentity() {
        return (ElvavoIdentity) getElement(MessageElementType.ELVAVO_IDENTITY);
    }

    public void setIdentity(ElvavoIdentity identity) {
        addElement(identity);
    }

    /**
     * Outgoing messages are sent by the current user, incoming ones by the from address. The
     * member is built from the identity element when one is present, and from the bare JID
     * otherwise. Returns null when no address is known.
     */
    public ElvavoChatMember getSender() {

        String jid = null;
        if (MessageDirection.OUTGOING == record.getDirection()) {
            jid = ElvavoDatabase.UserSettings.currentUser.getString();
        } else {
            jid = getFrom();
        }

        if (jid == null) {
            ElvavoLog.error(TAG, "getSender can NOT get sender's address");
            return null;
        }

        String from = StringUtils.parseBareAddress(jid);
        ElvavoChatMember elvavoChatMember;

        ElvavoIdentity elvavoIdentity = getIdentity();
        if (elvavoIdentity != null) {
            elvavoChatMember = new ElvavoChatMember();
            elvavoChatMember.setNickname(elvavoIdentity.getIdentityId());
            elvavoChatMember.setType(elvavoIdentity.getType());
            elvavoChatMember.setDescription(elvavoIdentity.getValue());
            elvavoChatMember.setJid(from);

        } else {
            elvavoChatMember = new ElvavoChatMember(from);
        }
        // A CUSTOM chat overrides the type taken from the identity, so every sender in such a chat
        // is typed CUSTOM.
        if (getChatType() == ElvavoChatType.CUSTOM)
        {
            elvavoChatMember.setType(ElvavoChatType.CUSTOM);
        }

        return elvavoChatMember;
    }

    /**
     * For incoming messages the recipient is the current user. For outgoing messages it is the to
     * address, except for group messages, which return null. The participant is looked up or
     * created and committed first, and built from scratch only when that fails.
     */
    public ElvavoChatMember getRecipient() {
        String jid = null;
        ElvavoIdentity elvavoIdentity = null;

        ElvavoChatMember recipient = null;

        if (MessageDirection.OUTGOING == record.getDirection()) {
            elvavoIdentity = getIdentity();

            if (MessageType.groupchat == record.getMessageType()) {
                ElvavoLog.error(TAG, "DO NOT create chat member for jid:" + getTo());
                return null;
            }
            else {
                jid = getTo();
            }

        } else {
            jid = ElvavoDatabase.UserSettings.currentUser.getString();
        }

        if (jid != null) {
            String recipientJid = StringUtils.parseBareAddress(jid);

	        // getOrCreateParticipantAndCommit can write a participant row, so calling
	        // getRecipient, even through getPeer, can change the database.
	        DBChatParticipant dbRecipient = DatabaseObjectFactory.ChatParticipantDao.
	        		getOrCreateParticipantAndCommit(
	        				recipientJid, 
	        				getChatType(),
	        				getRecord().getRoomId(), 
                            false);

	        if ( null != dbRecipient ) {
	        	recipient = ElvavoChatMember.fromParticipant(dbRecipient);
	        }

            if (recipient == null) {
                SocialContact socialContact = null;

                if (elvavoIdentity != null) {
                    // The identity type is mapped to a social network type, with the fallback
                    // constant given here, to find a matching social contact.
                    socialContact = DatabaseObjectFactory.SocialContactDao.getSocialContact(recipientJid, elvavoIdentity.getType().toSocialNetworkType(SocialNetworkType.FACEBOOK));
	            }

	            // With no social contact, the member is typed SMS for SMS chats and NATIVE for
	            // every other chat type.
	            if (socialContact == null) {
	            	recipient = new ElvavoChatMember(recipientJid);
                    switch (getChatType()) {
                        case SMS:
                            recipient.setType(ElvavoChatType.SMS);
                            break;
                        default:
                            recipient.setType(ElvavoChatType.NATIVE);
                            break;
                    }
		        } else {
		        	recipient = new ElvavoChatMember(recipientJid, socialContact.getName(), elvavoIdentity.getType(), socialContact.getSocialId());
		        }
            }
        } else {
            ElvavoLog.error("can NOT get recipient's address");
        }
        return recipient;
    }

    // The other party of the conversation; null for outgoing group messages
    public ElvavoChatMember getPeer() {
        if (MessageDirection.OUTGOING == record.getDirection()) {
            return (MessageType.groupchat == record.getMessageType()) ? null : getRecipient();
        } else {
            return getSender();
        }
    }

    /**
     * Adds a client receipt request only once; a second call just logs.
     */
    public void addClientRequest() {
        if (getElement(MessageElementType.CLIENT_REQUEST) == null) {
            addElement(new MessageElementFactory.ReceiptElement(MessageElementType.CLIENT_REQUEST));
        } else {
            ElvavoLog.debug("The message already contains CLIENT_REQUEST.");
        }
    }

    /**
     * Adds a server receipt request only once; a second call just logs.
     */
    public void addServerRequest() {
        if (getElement(MessageElementType.SERVER_REQUEST) == null) {
            addElement(new MessageElementFactory.ReceiptElement(MessageElementType.SERVER_REQUEST));
        } else {
            ElvavoLog.debug("The message already contains SERVER_REQUEST.");
        }
    }

    public MessageElementFactory.GeolocElement getGeoLocation() {
        return (MessageElementFactory.GeolocElement) getElement(MessageElementType.XMPP_GEOLOC);
    }

    @SuppressWarnings("unchecked")
    public <T extends MessageElement> T getElement(MessageElementType elementType) {
        PacketExtension extension = findExtension(elementType.getName(), elementType.getNamespace());
        MessageElement el;
        try {
            el = (MessageElement) extension;
        } catch (Exception e) {
            ElvavoLog.wtfWithThrowable("This element type casted to a wrong class : " + extension.getClass().getSimpleName(), e);
            el = null;
        }
        return (T) el;
    }

    public boolean isReceiptRequested() {
        // Checks for a delivery receipt request, the request element in the urn:xmpp:receipts
        // namespace.
        if(findExtension("request", "urn:xmpp:receipts") != null)
            return true;
        else
            return false;
    }

    /**
     * Builds a receipt that acknowledges receiptId back to this message's sender, in the same
     * room. Returns null when receiptId is null or the from address has no bare part.
     * createMessage caches the receipt under its generated id, and the record id is then replaced
     * by receiptId.
     */
    public ElvavoMessage createReceipt(String receiptId) {
        ElvavoMessage received = null;
        if (receiptId != null) {
            if (StringUtils.parseBareAddress(getFrom()) == null) {
                ElvavoLog.error(TAG, "CANNOT get from");
            } else {
                received = createMessage(record.getRoomId(), record.getMessageType());
                received.setTo(getFrom());
                received.getRecord().setMessageId(receiptId);
                received.addExtension(new MessageElementFactory.ReceiptElement(MessageElementType.CLIENT_RECEIPT.getName(), MessageElementType.CLIENT_RECEIPT.getNamespace(), receiptId));
                // The receipt is sent as normal whatever this message's type was; the room type is
                // only used for createMessage.
                received.setMessageType(MessageType.normal);
            }
        }
        return received;
    }

    /**
     * Returns the first extension with this namespace whose element name matches. A null element
     * name matches any name, and a null namespace always gives null. Null entries are logged with
     * the message XML and skipped.
     */
    protected PacketExtension findExtension(String elementName, String namespace) {
        PacketExtension el = null;

        if (namespace != null) {
            for (PacketExtension ext : extensions) {
                if (ext == null) {
                    ElvavoLog.error("Error!!!getExtension:element name:" + elementName + " namespace:" + namespace + " xml:" + toXml());
                } else if ((elementName == null || elementName.equals(ext.getElementName())) && namespace.equals(ext.getNamespace())) {
                    el = ext;
                    break;
                }
            }
        }

        return el;
    }

    protected List<PacketExtension> getExtensions() {
        // A read-only view over the live list, so it shows later additions.
        return Collections.unmodifiableList(extensions);
    }

    /**
     * Duplicates are allowed: the same element can be added twice, and lookups return the first
     * one.
     */
    public void addExtension(PacketExtension addOn) {
        extensions.add(addOn);
    }

    public int getExtensionCount() {
        return extensions.size();
    }

    protected void removeExtension(PacketExtension packetExtension) {
        extensions.remove(packetExtension);
    }

    /**
     * Saves the message and its participants. It finds the sender and recipient and resolves their
     * participant ids for the room, then picks an insert helper by content type. If that helper
     * reports nothing to store, the record is dropped from the context before the final saveAll.
     * Any exception is logged and swallowed, so callers get no sign of failure.
     */
    public void insertToDatabase() {
        long senderId = -1;
        long recipientId = -1;
        ElvavoChatMember elvavoChatSender = null;
        ElvavoChatMember elvavoChatRecipient = null;
        ElvavoChatRoom elvavoChatRoom = null;
        boolean hasInsert = false;

        ElvavoLog.debug("Start inserting to database...");

        try {
            elvavoChatSender = getSender();
            elvavoChatRecipient = getRecipient();

	        String roomId = getRecord().getRoomId();
	        
	        // A message without a room id is still stored, with both participant ids left at -1.
	        if ( null != roomId ) {

                elvavoChatRoom = ElvavoChatRoom.findById(roomId);

                // A room id that points to no chat room stops the whole insert, and nothing in the
                // context is saved.
                if (elvavoChatRoom == null) {
                	ElvavoLog.error("ChatRoom id = " + roomId + " not Exists! No Inserting!");
                	return;
                }

                // In group and CUSTOM rooms participants are looked up in the room and are not
                // created freely; only a missing sender is added, and it is marked inactive.
                if (elvavoChatRoom.getRecord().getChatType() == ElvavoChatType.GROUP ||
                        elvavoChatRoom.getRecord().getChatType() == ElvavoChatType.CUSTOM)
                {
                    if (elvavoChatSender != null) {
                        final MessageElementFactory.NickElement xmppNickName = (MessageElementFactory.NickElement) getElement(MessageElementType.XMPP_NICK);


                        if (xmppNickName != null) {
                            if (xmppNickName.getNickname() != null) {
                                DatabaseObjectFactory.NicknameDao.setNickname(elvavoChatSender.getJid(), xmppNickName.getNickname());
                            }
                        }

                        ElvavoIdentity identity = getIdentity();
                        DBChatParticipant sender;

                        // The first lookup uses the sender identity when there is one. If that
                        // finds nothing, a lookup with null identity fields is tried.
                        if (identity == null) {
                            sender = DatabaseObjectFactory.ChatParticipantDao.findParticipant(elvavoChatSender.getJid(), roomId);
                            if (sender == null) {
                                sender = DatabaseObjectFactory.ChatParticipantDao.findParticipant(elvavoChatSender.getJid(), roomId, null, null);
                            }
                        } else {
                            sender = DatabaseObjectFactory.ChatParticipantDao.findParticipant(
                                    elvavoChatSender.getJid(),
                                    roomId,
                                    identity.getIdentityId(),
                                    identity.getType().name());
                            if (sender == null) {
                                sender = DatabaseObjectFactory.ChatParticipantDao.findParticipant(elvavoChatSender.getJid(), roomId, null, null);
                            }
                        }

                        if (sender != null) {
                            senderId = sender.getId();
                        } else {
                            ElvavoLog.error("Cannot find sender chat participant, insert an inactive one!");
                            elvavoChatSender.setActive(false);
                            DBChatParticipant dbChatSender = elvavoChatSender.saveToDatabase(roomId, elvavoChatRoom.getRecord().getId());
                            if (dbChatSender != null) {
                                senderId = dbChatSender.getId();
                            }
                        }
                    }

    		        // The recipient is only looked up here, never created, so a missing one leaves
    		        // recipientId at -1.
    		        if (null != elvavoChatRecipient) {
    	                DBChatParticipant recipient = DatabaseObjectFactory.ChatParticipantDao.findParticipant(elvavoChatRecipient.getJid(), roomId);
    	                if (recipient != null) {
                            recipientId = recipient.getId();
                        }
            		}

                }
                else
                {
                    // For other room types both participants are saved into the room, and their
                    // ids come back as an array of sender and recipient.
                    long [] ids = resolveParticipantIds(elvavoChatSender, elvavoChatRecipient);
                    senderId = ids[0];
                    recipientId = ids[1];
                }
	        }

	        ElvavoLog.debug("sender's _id is:" + senderId);
            ElvavoLog.debug("recipient's _id is:" + recipientId);

            // Copies the tags element, or null, onto the record so the stored message keeps the
            // tags that getTags reads.
            MessageElementFactory.TagsElement tagsElement = (MessageElementFactory.TagsElement) this.getElement(MessageElementType.TAGS);
            record.setTags(tagsElement);

            // A null content type inserts nothing, and the record is dropped. A feature message is
            // likewise never stored. Content types without a case of their own go to the media
            // path.
            if ( null != getContentType() ) {
                switch (getContentType()) {
                    case feature:
                        ElvavoLog.debug("Found feature tag... Ignore now!");
                        break;
                    case normal:
                    case json:
                        ElvavoLog.debug("Start inserting normal message");
                        hasInsert = insertNormalMessage(senderId, recipientId);
                        break;
                    case sms:
                        // Fills in SMS cost and part count before the text is stored.
                        prepareSmsMessage();

                        ElvavoLog.debug("Start inserting normal message");
                        hasInsert = insertNormalMessage(senderId, recipientId);
                        break;
                    case animation:
                    case sticker:
                    case voice_sticker:
                    case youtube:
                    case youku:
                    case itunes:
                        ElvavoLog.debug("Start inserting message of resource");
                        hasInsert = insertResourceMessage(senderId,recipientId);
                        break;
                    default:
                        ElvavoLog.debug("Start inserting message of media");
                        hasInsert = insertMediaMessage(senderId, recipientId);
                        break;
                }
            }

            // On success the instance is cached under its id and the room's last-read date moves
            // to the message date; the date update uses the same context, so saveAll below writes
            // it too.
            if ( hasInsert ) {
                ElvavoMessage.messageCache.put(getRecord().getMessageId(), new WeakReference<ElvavoMessage>(this));
                if (elvavoChatRoom != null)
                {
                    elvavoChatRoom.updateLastReadDate(getRecord().getDate(), context);
                }
            } else {
                ElvavoLog.debug("remove message content, no need to insert, may be just control message");
                // Without this the fetched or created record would still be saved by saveAll
                // below.
                context.uncacheObject(record);
            }

            ElvavoLog.debug("Start push all data in context");
            context.saveAll();

        } catch (Exception e) {
            ElvavoLog.error("Failed to insert message to database:" + toXml());
            ElvavoLog.errorWithThrowable("ElvavoConnect", e.getMessage(), e);
        }

        ElvavoLog.debug("Already inserted to database");
    }

    /**
     * Saves sender and recipient as participants of the current room, with -1 as the room record
     * id, and returns {senderId, recipientId}. Each id is -1 when that member is null, the room id
     * is null or the save returned nothing.
     */
    private long[] resolveParticipantIds(ElvavoChatMember elvavoChatSender, ElvavoChatMember elvavoChatRecipient)
    {
        long senderId = -1;
        long recipientId = -1;
        DBChatParticipant sender = null;
        DBChatParticipant recipient = null;
        String roomId = record.getRoomId();

        if (roomId != null) {
            if (elvavoChatSender != null) {
                final MessageElementFactory.NickElement xmppNickName = (MessageElementFactory.NickElement) getElement(MessageElementType.XMPP_NICK);


                // Unlike insertToDatabase, this nickname check is done in one combined condition;
                // the effect is the same.
                if (xmppNickName != null && xmppNickName.getNickname() != null) {
                    DatabaseObjectFactory.NicknameDao.setNickname(elvavoChatSender.getJid(), xmppNickName.getNickname());
                }
                sender = elvavoChatSender.saveToDatabase(roomId, -1L);
            }

            if (elvavoChatRecipient != null) {
                recipient = elvavoChatRecipient.saveToDatabase(roomId, -1L);
            }
        }

        if (null != sender) {
            senderId = sender.getId();
        }

        if (null != recipient) {
            recipientId = recipient.getId();
        }
        return new long[]{senderId, recipientId};
    }

    // The status only moves forward
    public void updateStatus(final MessageStatus messageStatus) {
        // Enum compareTo follows declaration order, so only a status declared after the current
        // one is applied; an equal or earlier status is ignored.
        if (messageStatus.compareTo(record.getStatus()) > 0) {
            record.setStatus(messageStatus);
        }
    }

    /**
     * Stores the body as record content. Returns false, so the record is dropped, when there is no
     * body. The date is set only for a new record or an outgoing one.
     */
    private boolean insertNormalMessage(long senderId, long recipientId)
    {
        boolean insertDone = false;
        if (getBody() != null) {
            record.setContent(getBody());

            // An existing incoming record keeps its stored date, so a stanza seen again does not
            // change its time.
            if ( record.isNew() ||
                    record.getDirection() == MessageDirection.OUTGOING) {
                long delayTime = -1;
                MessageElementFactory.DelayElement delay = (MessageElementFactory.DelayElement) getElement(MessageElementType.XMPP_DELAY);
                if (delay != null) {
                    Date delayDate = delay.getDate();
                    if (delayDate != null) {
                        delayTime = delayDate.getTime();
                    }
                }
                // Date source in order: the delay element's timestamp, then a positive date
                // already on the record, then the current time.
                if (delayTime != -1) {
                    record.setDate(delayTime);

                    ElvavoLog.debug(TAG, "insertNormalMessage " + record.getMessageId() + " delay time " + delayTime);
                } else if (record.getDateOr(-1L) > 0) {
                    ElvavoLog.debug(TAG, "insertNormalMessage " + record.getMessageId() + " server time " + record.getDate());
                } else {
                    long currentTime = System.currentTimeMillis();
                    record.setDate(currentTime);

                    ElvavoLog.debug(TAG, "insertNormalMessage " + record.getMessageId() + " client time " + currentTime);
                }
            }

            record.setSenderId(senderId);
            record.setRecipientId(recipientId);

            insertDone = true;

            MessageElementFactory.GeolocElement xMPPGeoLoc = getGeoLocation();

            // Location from a geolocation element overwrites the record's coordinates. Without
            // one, the record keeps its current values.
            if (xMPPGeoLoc != null) {
                record.setLatitude(xMPPGeoLoc.latitude);
                record.setLongitude(xMPPGeoLoc.longitude);

                ElvavoLog.debug(TAG, "Location:" + xMPPGeoLoc.latitude + " " + xMPPGeoLoc.longitude);
            }

            MessageElementFactory.UnsupportedElement unsupported = (MessageElementFactory.UnsupportedElement) getElement(MessageElementType.UNSUPPORTED);
            // An unsupported element sets the content type after the body is stored, so the record
            // is still inserted.
            if (unsupported != null) {
                setContentType(MessageContentType.unsupport);
            }
        }
        return insertDone;
    }

    /**
     * Fills the SMS row with the cost and part count for the recipient's region and resets the
     * success count to 0. An unparseable recipient number leaves cost and parts at 0.
     */
    private void prepareSmsMessage(){
        ElvavoLog.debug("Start preparing SMS message");

        DBSmsMessage smsMessage = getSmsMessage();
        if ( null == smsMessage ) {
            ElvavoLog.wtf("SMS message cannot create SMS data?!");
            return;
        }

        double cost = 0;
        String messageBody = getBody();
        int parts = 0;
        // Takes the digits from the recipient JID and parses them as a phone number. getRecipient
        // can create and commit a participant row.
        String smsPhone = ElvavoStringUtils.extractNumber(getRecipient().getJid());
        Phonenumber.PhoneNumber phoneNumber = PhoneNumberParser.parsePhoneNumber(smsPhone);
        if (phoneNumber == null) {
            ElvavoLog.wtf("How come the phone number is null!!");
        }
        else
        {
            // libphonenumber gives the region code used by the rate table.
            String regionCode = PhoneNumberUtil.getInstance().getRegionCodeForNumber(phoneNumber);
            cost = DatabaseObjectFactory.RateTableDao.getSmsCost(regionCode, messageBody);
            parts = DatabaseObjectFactory.RateTableDao.countSmsParts(regionCode, messageBody);
        }

        smsMessage.setSmsCost(cost);
        smsMessage.setSmsCount(parts);
        smsMessage.setSmsSuccessCount(0);
    }

    /**
     * Stores a media message only if it carries embedded data or an embedded file; otherwise it
     * returns false and the record is dropped. Both elements, and the ephemeral lifetime if
     * present, are copied onto the media row together with the room id.
     */
    private boolean insertMediaMessage(long senderId, long recipientId){

        boolean isInserted = false;

        MessageElementFactory.EmbeddedDataElement embedData = (MessageElementFactory.EmbeddedDataElement) getElement(MessageElementType.EMBEDDED_DATA);
        MessageElementFactory.EmbeddedFileElement embedFile = (MessageElementFactory.EmbeddedFileElement) getElement(MessageElementType.EMBEDDED_FILE);
        MessageElementFactory.EphemeralElement ephemeral = (MessageElementFactory.EphemeralElement) getElement(MessageElementType.EPHEMERAL);
        if (embedData != null || embedFile != null) {

            if (getBody() != null) {
                record.setContent(getBody());
            }

            // Same date rule as insertNormalMessage: delay timestamp, then an existing positive
            // date, then now, applied only to new or outgoing records.
            if ( record.isNew() ||
                    record.getDirection() == MessageDirection.OUTGOING) {
                long delayTime = -1;
                MessageElementFactory.DelayElement delay = (MessageElementFactory.DelayElement) getElement(MessageElementType.XMPP_DELAY);
                if (delay != null) {
                    Date delayDate = delay.getDate();
                    if (delayDate != null) {
                        delayTime = delayDate.getTime();
                    }
                }
                if (delayTime != -1) {
                    record.setDate(delayTime);

                    ElvavoLog.debug(TAG, "insertMediaMessage " + record.getMessageId() + " delay time " + delayTime);
                } else if (record.getDateOr(-1L) > 0) {
                    ElvavoLog.debug(TAG, "insertMediaMessage " + record.getMessageId() + " server time " + record.getDate());
                } else {
                    long currentTime = System.currentTimeMillis();
                    record.setDate(currentTime);

                    ElvavoLog.debug(TAG, "insertMediaMessage " + record.getMessageId() + " client time " + currentTime);
                }
            }

            record.setSenderId(senderId);
            record.setRecipientId(recipientId);

            // The media row exists only if the content type is a media type. If it is missing, the
            // data and file elements are left only in the extension list.
            if ( ensureMediaContent() ) {
                if ( null != embedData ) {
                    mediaContent.setEmbeddedData(embedData);
                }
                if ( null != embedFile ) {
                    mediaContent.setEmbeddedFile(embedFile);
                }
                if ( null != ephemeral ) {
                    mediaContent.setEphemeralTtl(ephemeral.ttl);
                }
                mediaContent.setRoomId(getRecord().getRoomId());
            }

            MessageElementFactory.GeolocElement xMPPGeoLoc = getGeoLocation();

            if (xMPPGeoLoc != null) {
                record.setLatitude(xMPPGeoLoc.latitude);
                record.setLongitude(xMPPGeoLoc.longitude);
            }

            isInserted = true;
        }

        return isInserted;
    }

    /**
     * Stores a resource message; unlike the other helpers it always returns true, so the record is
     * saved even without a resource element.
     */
    private boolean insertResourceMessage(long senderId, long recipientId){

        boolean isInserted = false;

        if ( record.isNew() ||
                record.getDirection() == MessageDirection.OUTGOING) {
            long delayTime = -1;
            MessageElementFactory.DelayElement delay = (MessageElementFactory.DelayElement) getElement(MessageElementType.XMPP_DELAY);
            if (delay != null) {
                Date delayDate = delay.getDate();
                if (delayDate != null) {
                    delayTime = delayDate.getTime();
                }
            }
            if (delayTime != -1) {
                record.setDate(delayTime);

                ElvavoLog.debug(TAG, "insertResourceMessage " + record.getMessageId() + " delay time " + delayTime);
            } else if (record.getDateOr(-1L) > 0) {
                ElvavoLog.debug(TAG, "insertResourceMessage " + record.getMessageId() + " server time " + record.getDate());
            } else {
                long currentTime = System.currentTimeMillis();
                record.setDate(currentTime);

                ElvavoLog.debug(TAG, "insertResourceMessage " + record.getMessageId() + " client time " + currentTime);
            }
        }

        record.setRoomId(getRecord().getRoomId());

        record.setSenderId(senderId);
        record.setRecipientId(recipientId);

        // The resource and room id go onto the media row only when both the row and a resource
        // element exist.
        if ( ensureMediaContent() ) {
            EmbeddedResource embedResource = getEmbeddedResource();
            if (embedResource != null) {
                mediaContent.setEmbeddedResource(embedResource);
                mediaContent.setRoomId(getRecord().getRoomId());
            }
        }

        MessageElementFactory.GeolocElement xMPPGeoLoc = getGeoLocation();

        if (xMPPGeoLoc != null) {
            record.setLatitude(xMPPGeoLoc.latitude);
            record.setLongitude(xMPPGeoLoc.longitude);
        }

        isInserted = true;

        return isInserted;
    }

    public void addElement(MessageElement el) {
        // Adds nothing for null or for elements that are not packet extensions.
        if (el != null && el instanceof PacketExtension) {
            this.addExtension((PacketExtension) el);
        }
    }

    /**
     * Returns the first chat state found, checked in this order: active, composing, gone,
     * inactive, paused. If the message has none, the result is null.
     */
    public MessageElementFactory.ChatStateElement getChatState() {
        MessageElementFactory.ChatStateElement chatState = (MessageElementFactory.ChatStateElement) getElement(MessageElementType.CHATSTATES_ACTIVE);

        if ( null == chatState ) {
            chatState = (MessageElementFactory.ChatStateElement) getElement(MessageElementType.CHATSTATES_COMPOSING);
            if ( null == chatState ) {
                chatState = (MessageElementFactory.ChatStateElement) getElement(MessageElementType.CHATSTATES_GONE);
                if ( null == chatState ) {
                    chatState = (MessageElementFactory.ChatStateElement) getElement(MessageElementType.CHATSTATES_INACTIVE);
                    if ( null == chatState ) {
                        chatState = (MessageElementFactory.ChatStateElement) getElement(MessageElementType.CHATSTATES_PAUSED);
                    }
                }
            }
        }

        return chatState;
    }

    public String getIdentifier() {
        return getMessageId();
    }

    @Override
    public ElvavoPacketError getPacketError() {
        // Wraps the stanza error, which is null for messages built without one, as with records
        // and new outgoing messages.
        return new ElvavoPacketError(error);
    }

    @Override
    public String getRoomId() {
        return record.getRoomId();
    }

    /**
     * Links each chat state to the element type that carries it in a stanza.
     */
    public static enum MessageState {
        ACTIVE       (MessageElementType.CHATSTATES_ACTIVE),
        COMPOSING    (MessageElementType.CHATSTATES_COMPOSING),
        PAUSE        (MessageElementType.CHATSTATES_PAUSED),
        INACTIVE     (MessageElementType.CHATSTATES_INACTIVE),
        GONE         (MessageElementType.CHATSTATES_GONE);

        protected MessageElementType elementType;

        private MessageState(MessageElementType elementType) {
            this.elementType = elementType;
        }

        protected MessageElementType getElementType(){
            return this.elementType;
        }
    }



    @Override
    public Double getGeoLatitude() {
        // The coordinates are -1 when the record has no location, as fromRecord relies on.
        return record.getLatitude();
    }

    @Override
    public Double getGeoLongtitude() {
        return record.getLongitude();
    }

    @Override
    public Date getCreationDate() {
        // The record date is in epoch milliseconds, as written by the insert helpers and
        // asOutgoing.
        return new Date(record.getDate());
    }

    @Override
    public String getTags() {
        // Null when the record has no tags element.
        return record.getTags() != null ? record.getTags().getTags() : null;
    }

    @Override
    public IM800Participant getMessageSender() {
        return getSender();
    }

    @Override
    public IM800Participant getMessageReceiver() {
        // Goes through getRecipient, so reading the receiver can create and commit a participant
        // row.
        return getRecipient();
    }

    @Override
    public MessageContentType getContent() {
        return getContentType();
    }

    @Override
    public FileInfo getFileInfo() {
        // The embedded file element also serves as the file info; it is null for messages without
        // a file.
        return getEmbeddedFileElement();
    }

    @Override
    public MessageStatus getStatus() {
        return record.getStatus();
    }

    @Override
    public MessageDirection getDirection() {
        return getRecord().getDirection();
    }

    @Override
    public MessageType getType() {
        return record.getMessageType();
    }

    @Override
    public String getFileLocalPath() {
        return getLocalFilePath();
    }

    @Override
    public boolean isLocationShareMessage(){
        // A message counts as a location share when its tags contain "MALocationShare".
        String tagStr = getTags();
        return ((tagStr != null) && tagStr.contains("MALocationShare"));
    }

    @Override
    public int getEphemeralTimeLimit() {
        // Same value as getEphemeralTtl: the stored lifetime for ephemeral messages and 0 for any
        // other content type.
        return MessageContentType.ephemeral == getContentType() ? ephemeralTtl : 0;
    }



    /**
     * Current millis, a dot, then StringUtils.randomString(3).
     */
    public static String generateId() {
        // Millis first keeps ids in creation order for ids made at different times; the three
        // random characters tell apart ids made in the same millisecond.
        return System.currentTimeMillis() + "." + StringUtils.randomString(3);
    }

    // Loads the media item of a media message on first use
    boolean ensureMediaContent() {
        // Creates or fetches the media row only for a media content type with a record present.
        // Returns whether a row is now held, so false for non-media messages.
        boolean ret = true;

        if ( null == mediaContent && record.getContentType().isMediaType() && null != getRecord() ) {
            mediaContent = DatabaseObjectFactory.MediaItemDao.getMediaItem(getRecord(), true, context);
        }

        if ( null == mediaContent ) {
            ret = false;
        }

        return ret;
    }

    // Loads the SMS data of an SMS message on first use
    private boolean ensureSmsMessage() {
        // Creates or fetches the SMS row only for the sms content type. Returns whether a row is
        // now held.
        boolean ret = true;

        if ( null == smsMessage && record.getContentType() == MessageContentType.sms ) {
            smsMessage = DatabaseObjectFactory.SmsMessageDao.getSmsMessage(getRecord(), true, context);
        }

        if ( null == smsMessage ) {
            ret = false;
        }

        return ret;
    }
}
