/*
 * Represents one chat room and is the entry point for its messages. Static methods find or create
 * rooms and cache each instance in ROOMS_BY_ID by room id, choosing GroupChatRoom or
 * CustomChatRoom from the stored chat type. They also manage listener registrations, unread
 * counts, displayed receipts and room properties kept as attributes. Instance methods build
 * outgoing messages through newOutgoing, which sets the content type, recipient and receipt
 * requests, and deliver them through send. Media goes through storeAndUpload and
 * sendMessageWithFile, which upload the file first and send the message only once the URL comes
 * back. currentRoomId is shared static state that decides whether new control messages count as
 * read.
 */
package com.elvavo.chat;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.Channel;
import com.elvavo.chat.patch.RoomSyncPatch;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.connect.impl.ElvavoConnectMassMarketImpl;
import com.elvavo.connect.object.ChatEventListener;
import com.elvavo.connect.object.IMessageViewListener;
import com.elvavo.database.ChatMessageRecord;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.DBChatRoom;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ObjectContext;
import com.elvavo.filetransfer.BitmapUtils;
import com.elvavo.filetransfer.FileServer;
import com.elvavo.filetransfer.FileTransferListener;
import com.elvavo.filetransfer.FileTransferSource;
import com.elvavo.filetransfer.TransferListener;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.PatchQueue;
import com.elvavo.utils.ServiceExecutor;
import com.m800.sdk.IM800Message;
import com.m800.sdk.IM800Message.MessageContentType;
import com.m800.sdk.IM800Message.MessageStatus;
import com.m800.sdk.IM800Message.MessageType;
import com.m800.sdk.IM800Room;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One chat room: a 1:1 chat, an SMS chat, the carrier's team room, a group or a custom room. It
 * builds and sends the room's messages, stores incoming ones, and keeps the room's row, members
 * and properties. Rooms are cached by id; listeners hear about room and message changes through
 * RoomChangeDispatcher and MessageChangeDispatcher.
 */
public class ElvavoChatRoom {

    private static final String TAG = ElvavoChatRoom.class.getSimpleName();

    /**
     * Attribute name of the room properties in the attribute table; the room id is its extra1.
     */
    static final String ROOM_PROPERTY = "room_property";

    /**
     * Cache shared by all threads and keyed by room id; findById and getOrCreate add to it.
     */
    public static final Map<String, ElvavoChatRoom> ROOMS_BY_ID = new ConcurrentHashMap<String, ElvavoChatRoom>();

    public static final Profiler profiler = new Profiler();

    /**
     * Volatile, so a change made by setCurrentRoomId on one thread is visible to executor tasks
     * such as insertControlMessageWithStatus.
     */
    private static volatile String currentRoomId = null;

    protected final DBChatRoom record;
    /**
     * Copied from the record at construction. It identifies the room for the cache, database
     * queries and properties.
     */
    protected final String roomId;

    /**
     * Named properties of a room, stored as attributes.
     */
    public enum Property {
        groupImage("groupImage"),
        groupImageToken("groupImageToken"),
        notification("notification"),
        theme("theme"),
        activeInquiryId("activeInquiryId");

        private final String propertyName;

        Property(String propertyName) {
            this.propertyName = propertyName;
        }

        public String getPropertyName() {
            return propertyName;
        }

        /**
         * Linear search over the constants that returns null for an unknown name rather than
         * throwing.
         */
        public static Property fromPropertyName(String name) {
            for (Property property : values()) {
                if (property.propertyName.equals(name)) {
                    return property;
                }
            }
            return null;
        }
    }

    /**
     * How a control message written by a room change is marked: by the room's state (Default),
     * or always read or unread.
     */
    public enum ControlMessageReadStatus {
        Default, Read, Unread
    }

    /**
     * Values of the notification property: 0 notifies, 1 is silent.
     */
    public enum NotificationConfigValue {
        ON("0"), SILENT("1");

        private final String value;

        NotificationConfigValue(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * What an outgoing message carries; it decides the content type.
     */
    public enum SendType {
        TEXT, LOCATION, EPHEMERAL, IMAGE, VIDEO, AUDIO, RESEND
    }

    /**
     * Runs after a message was stored; message is the stored message.
     */
    public static class MessageSendTask implements Runnable {
        public ElvavoMessage message;

        @Override
        public void run() {
        }
    }

    protected ElvavoChatRoom(DBChatRoom record) {
        this.record = record;
        this.roomId = record.getRecordId();
    }

    // ---- rooms ----

    /**
     * The room with this id, from the cache or the database; null when there is none.
     */
    public static ElvavoChatRoom findById(String roomId) {
        // A null or empty id gives null without touching the database; getActiveRoom relies on
        // this when no room is open.
        if (TextUtils.isEmpty(roomId)) {
            return null;
        }
        ElvavoChatRoom room = ROOMS_BY_ID.get(roomId);
        // On a cache miss, the room is loaded from the database and cached only when a row exists.
        if (room == null) {
            DBChatRoom dbRoom = DatabaseObjectFactory.ChatRoomDao.getChatRoom(roomId, false, new ObjectContext());
            if (dbRoom != null) {
                room = create(dbRoom);
                ROOMS_BY_ID.put(roomId, room);
            }
        }
        return room;
    }

    /**
     * Picks the class from the stored chat type: GROUP gives GroupChatRoom, CUSTOM gives
     * CustomChatRoom, and every other type, null included, gives the base class.
     */
    private static ElvavoChatRoom create(DBChatRoom dbRoom) {
        ElvavoChatType type = dbRoom.getChatType();
        if (type == ElvavoChatType.GROUP) {
            return new GroupChatRoom(dbRoom);
        } else if (type == ElvavoChatType.CUSTOM) {
            return new CustomChatRoom(dbRoom);
        }
        return new ElvavoChatRoom(dbRoom);
    }

    /**
     * Finds or creates the room with this id and type. A new room gets its creation and update
     * time set to now.
     */
    protected static synchronized ElvavoChatRoom getOrCreate(String roomId, ElvavoChatType type) {
        // Synchronized on the class, so concurrent callers for one id run one at a time; the
        // second caller finds the room the first one cached.
        ElvavoChatRoom room = findById(roomId);
        if (room == null) {
            ObjectContext context = new ObjectContext();
            DBChatRoom dbRoom = DatabaseObjectFactory.ChatRoomDao.getChatRoom(roomId, true, context);
            // The type and both dates are set before saveAll, so the saved row already has them;
            // creation and update time share one Date.
            Date now = new Date();
            dbRoom.setType(type);
            dbRoom.setCreationDate(now);
            dbRoom.setDate(now);
            context.saveAll();
            room = create(dbRoom);
            ROOMS_BY_ID.put(roomId, room);
        }
        return room;
    }

    /**
     * The room of a message, created when it does not exist yet. A group is created from the
     * group state a joined element brings; the other party of a 1:1 chat is stored as member.
     */
    public static ElvavoChatRoom fromMessage(ElvavoMessage message) {
        String roomId = message.getRecord().getRoomId();
        ElvavoChatRoom room = findById(roomId);
        if (room != null) {
            return room;
        }
        ElvavoChatType type = message.getChatType();
        if (type == ElvavoChatType.GROUP) {
            // Null when the message has no joined element; the group room is then created without
            // any queued sync.
            MessageElementFactory.GroupJoinedElement joined =
                    (MessageElementFactory.GroupJoinedElement) message.getElement(MessageElementType.GROUP_JOINED);
            room = getOrCreate(roomId, type);
            if (joined != null) {
                for (ChatGroup group : joined.getGroups()) {
                    // Each group named in the joined element becomes a RoomSyncPatch queued on
                    // PatchQueue, so the group state is applied by the queue later, not within
                    // this call.
                    RoomSyncPatch patch = new RoomSyncPatch(group, true);
                    patch.setRoomId(roomId);
                    PatchQueue.getInstance().enqueue(patch);
                }
            }
        } else {
            room = getOrCreate(roomId, type);
            ElvavoChatMember peer = message.getPeer();
            // A message without a peer leaves the new room with no member row; setRecipient then
            // falls back to the room id.
            if (peer != null) {
                peer.saveToDatabase(roomId, -1L);
            }
        }
        return room;
    }

    /**
     * The 1:1 room with a member, created when needed; its id is the member's formatted jid.
     */
    public static ElvavoChatRoom fromMember(ElvavoChatMember member) {
        // The formatted jid serves as the room id, so the same member always maps to the same
        // room.
        String roomId = member.getFormattedJid();
        ElvavoChatRoom room = findById(roomId);
        // Only a newly created room stores the member; an existing room is returned as it is.
        if (room == null) {
            room = getOrCreate(roomId, member.getChatType());
            member.saveToDatabase(roomId, -1L);
        }
        return room;
    }

    /**
     * Deletes a room with its messages; returns the number of rooms deleted.
     */
    public static int deleteRoom(String roomId, ElvavoChatType type) {
        // The room's messages are deleted before the room row; the count returned comes from the
        // room deletion alone.
        DatabaseObjectFactory.ChatMessageDao.deleteRoomMessages(roomId);
        return DatabaseObjectFactory.ChatRoomDao.deleteChatRoom(roomId, type);
    }

    /**
     * The room the user has open, or null.
     */
    public static ElvavoChatRoom getActiveRoom() {
        return findById(currentRoomId);
    }

    public static String getCurrentRoomId() {
        return currentRoomId;
    }

    /**
     * Marks the room the user has open (null when none). Its unread messages become read and
     * the sender is told they were displayed.
     */
    public static void setCurrentRoomId(String roomId) {
        // Assigned before the receipt task is queued, so control messages written for this room
        // from now on are marked read. A null or empty id closes the active room without sending
        // anything.
        currentRoomId = roomId;
        if (!TextUtils.isEmpty(roomId)) {
            sendDisplayedReceiptById(roomId);
        }
    }

    /**
     * Marks the room's incoming messages read and sends a displayed receipt for the newest one.
     */
    public static void sendDisplayedReceiptById(final String roomId) {
        // Runs on ServiceExecutor, so the caller returns at once and the database work runs on
        // another thread.
        ServiceExecutor.submit(new Runnable() {
            @Override
            public void run() {
                ElvavoChatRoom room = findById(roomId);
                // Messages are marked read even when the room cannot be found; only the receipt
                // needs the room object.
                ChatMessageRecord.markAsRead(roomId);
                if (room == null) {
                    return;
                }
                // Incoming messages come newest first, with _id breaking ties of equal date. The
                // first one that is not a control message gets the receipt. For example, if a
                // member-joined control message is newest and a text came just before it, the
                // text's sender gets the receipt.
                List<ChatMessageRecord> incoming = new ObjectContext().queryOrdered(ElvavoTable.ChatMessage,
                        "roomId=? AND direction=?",
                        new String[]{roomId, String.valueOf(IM800Message.MessageDirection.INCOMING.ordinal())},
                        "date DESC, _id DESC");
                for (ChatMessageRecord last : incoming) {
                    if (!last.getContentType().isControlMessage()) {
                        room.sendDisplayedReceipt(ElvavoMessage.fromRecord(last));
                        break;
                    }
                }
            }
        });
    }

    /**
     * Deletes one message and its media; returns the number of messages deleted.
     */
    public static int removeMessage(String messageId) {
        return DatabaseObjectFactory.ChatMessageDao.deleteMessage(messageId);
    }

    /**
     * The number of unread incoming messages of a room.
     */
    public static int countUnreadMessages(String roomId) {
        // Counts by loading every matching row and taking the size of the list.
        return new ObjectContext().queryWhere(ElvavoTable.ChatMessage, "roomId=? AND status=?",
                new String[]{roomId, MessageStatus.INCOMING_UNREAD.name()}).size();
    }

    /**
     * Sets the room's update time to its newest message, or to now when force is set and it has
     * none.
     */
    public static void updateRoomDate(String roomId, boolean force) {
        ObjectContext context = new ObjectContext();
        DBChatRoom dbRoom = DatabaseObjectFactory.ChatRoomDao.getChatRoom(roomId, false, context);
        if (dbRoom == null) {
            return;
        }
        // A limit of 1 with newest-first order picks the latest message of the room.
        List<ChatMessageRecord> newest = context.queryOrderedWithLimit(ElvavoTable.ChatMessage, "roomId=?",
                new String[]{roomId}, "date DESC, _id DESC", "1");
        // With no messages and force false, the update time stays as it was; saveAll still runs.
        if (!newest.isEmpty()) {
            dbRoom.setLastUpdateMillis(newest.get(0).getDate());
        } else if (force) {
            dbRoom.setLastUpdateMillis(System.currentTimeMillis());
        }
        context.saveAll();
    }

    /**
     * Tells the room listeners a room was removed.
     */
    public static void notifyRoomListeners(String roomId, ElvavoChatType type) {
        // Only listeners registered under this exact id are told. Listeners added with a null id,
        // stored under key "0", are not reached here.
        Set<ChatEventListener> listeners = RoomChangeDispatcher.getInstance().getListeners(roomId);
        if (listeners != null) {
            for (ChatEventListener listener : listeners) {
                listener.onChatRoomRemoved(roomId, type);
            }
        }
    }

    /**
     * Listens to one room, or to every room when roomId is null.
     */
    public static void addRoomListener(String roomId, ChatEventListener listener) {
        // A null room id is stored under key "0", the all-rooms key. removeRoomListener maps null
        // the same way, so the two calls pair up.
        String key = roomId == null ? "0" : roomId;
        Map<String, Set<ChatEventListener>> listeners = RoomChangeDispatcher.getInstance().listeners;
        // Locks the map so two first registrations for one key cannot each create a set and lose a
        // listener. The set itself is concurrent, so adding and iterating can overlap.
        synchronized (listeners) {
            Set<ChatEventListener> set = listeners.get(key);
            if (set == null) {
                set = java.util.Collections.newSetFromMap(new ConcurrentHashMap<ChatEventListener, Boolean>());
                listeners.put(key, set);
            }
            set.add(listener);
        }
    }

    public static void removeRoomListener(String roomId, ChatEventListener listener) {
        Set<ChatEventListener> set = RoomChangeDispatcher.getInstance().listeners.get(roomId == null ? "0" : roomId);
        if (set != null) {
            set.remove(listener);
        }
    }

    /**
     * Listens to the messages of one room, or of every room when roomId is null.
     */
    public static void addMessageViewListener(IMessageViewListener listener, String roomId) {
        Map<String, Set<IMessageViewListener>> listeners = MessageChangeDispatcher.getInstance().listeners;
        synchronized (listeners) {
            // Copy-on-write: each change builds a new HashSet and puts it back, so a dispatcher
            // still iterating the old set never sees it change. A null roomId is used as the key
            // unchanged, unlike addRoomListener, which maps it to "0".
            Set<IMessageViewListener> set = listeners.get(roomId);
            set = set == null ? new HashSet<IMessageViewListener>() : new HashSet<IMessageViewListener>(set);
            set.add(listener);
            listeners.put(roomId, set);
        }
    }

    public static void removeMessageViewListener(IMessageViewListener listener, String roomId) {
        Map<String, Set<IMessageViewListener>> listeners = MessageChangeDispatcher.getInstance().listeners;
        synchronized (listeners) {
            Set<IMessageViewListener> set = listeners.get(roomId);
            // Removing from a room that has no set does nothing; a set that becomes empty stays in
            // the map.
            if (set != null) {
                set = new HashSet<IMessageViewListener>(set);
                set.remove(listener);
                listeners.put(roomId, set);
            }
        }
    }

    // ---- properties ----

    public static String loadRoomProperty(String roomId, Property property) {
        // Properties are attributes named ROOM_PROPERTY, keyed by property name and room id; for
        // example, the notification property of room r1 is the attribute (room_property,
        // notification, r1).
        return DatabaseObjectFactory.AttributeDao.getAttributeValue(ROOM_PROPERTY, property.getPropertyName(), roomId);
    }

    public static String getProperty(String roomId, Property property) {
        // Same lookup as loadRoomProperty.
        return loadRoomProperty(roomId, property);
    }

    public static void saveRoomProperty(String roomId, Property property, String value) {
        DatabaseObjectFactory.AttributeDao.setAttribute(ROOM_PROPERTY, property.getPropertyName(), roomId, value);
    }

    // ---- the room ----

    public String getRoomId() {
        return roomId;
    }

    public DBChatRoom getRecord() {
        return record;
    }

    public ElvavoChatType getChatType() {
        return record.getChatType();
    }

    public IM800Room.RoomType getType() {
        // Maps by constant name. A chat type whose name also exists in RoomType converts directly,
        // a name RoomType lacks makes valueOf throw and becomes NATIVE, and a null type gives
        // INVALID.
        ElvavoChatType type = getChatType();
        if (type == null) {
            return IM800Room.RoomType.INVALID;
        }
        try {
            return IM800Room.RoomType.valueOf(type.name());
        } catch (IllegalArgumentException e) {
            // Social chats are 1:1 rooms.
            return IM800Room.RoomType.NATIVE;
        }
    }

    /**
     * Moves the room's last update to the time of a newer message.
     */
    public void updateLastReadDate(long time, ObjectContext context) {
        DBChatRoom dbRoom = DatabaseObjectFactory.ChatRoomDao.getChatRoom(roomId, false, context);
        if (dbRoom != null) {
            // Stays 0 when no end date can be read, so any positive time replaces it.
            long last = 0;
            try {
                last = dbRoom.getEndDate().getTime();
            } catch (Exception e) {
                // no update time stored yet
            }
            // Only moves forward, so an older message does not roll the update time back. The row
            // is saved by the caller's context, not here.
            if (time > last) {
                dbRoom.setLastUpdateMillis(time);
            }
        }
    }

    /**
     * Stores a message of this room. Chat state messages only reach the message listeners.
     */
    public void insertMessage(final ElvavoMessage message, final MessageSendTask callback, boolean forceSynchronizedAction) {
        runTask(new Runnable() {
            @Override
            public void run() {
                // A chat-state notification without content is only dispatched to message
                // listeners and never stored; a chat state that comes with content is stored like
                // any other message.
                if (message.getChatState() != null && !message.hasContent()) {
                    MessageChangeDispatcher.getInstance().notifyMessageElement(message, roomId);
                } else {
                    message.insertToDatabase();
                }
                // The callback runs on the same thread right after the insert, so it sees the
                // stored message.
                if (callback != null) {
                    callback.message = message;
                    callback.run();
                }
            }
        }, forceSynchronizedAction);
    }

    protected void runTask(Runnable task, boolean synchronous) {
        // true runs the task on the caller's thread, so the work is done when runTask returns,
        // which send relies on before handing the message to the channel. false queues the task on
        // ServiceExecutor.
        if (synchronous) {
            task.run();
        } else {
            ServiceExecutor.submit(task);
        }
    }

    /**
     * Writes a control message (member joined, subject changed...) into the room.
     */
    protected void insertControlMessageWithStatus(long time, MessageContentType contentType, long participantId,
                                                  String body, long version, ControlMessageReadStatus readStatus) {
        ObjectContext context = new ObjectContext();
        ChatMessageRecord control = (ChatMessageRecord) context.createObject(ElvavoTable.ChatMessage);
        // The id is the current user's value from the settings, then ".ctrl.", then a freshly
        // generated id.
        control.setMessageId(ElvavoDatabase.UserSettings.currentUser.getValue() + ".ctrl." + ElvavoMessage.generateId());
        control.setRoomId(roomId);
        control.setContentType(contentType);
        control.setMessageType(MessageType.groupchat);
        control.setDirection(IM800Message.MessageDirection.INCOMING);
        control.setDate(time);
        control.setSenderId(participantId);
        // Control messages are filed as incoming group-chat messages whose recipient id is -1.
        control.setRecipientId(-1L);
        if (body != null) {
            control.setContent(body);
        }
        // A negative version leaves the field unset.
        if (version >= 0) {
            control.setVersion(version);
        }
        // Read when asked for Read, or under Default when this room is the open one; Unread always
        // gives unread. For example, Default with currentRoomId equal to roomId gives
        // INCOMING_READ.
        boolean read = readStatus == ControlMessageReadStatus.Read
                || (readStatus != ControlMessageReadStatus.Unread && TextUtils.equals(roomId, currentRoomId));
        control.setStatus(read ? MessageStatus.INCOMING_READ : MessageStatus.INCOMING_UNREAD);
        // Shares the context, so the room's new update time and the message are saved by the same
        // saveAll.
        updateLastReadDate(time, context);
        context.saveAll();
    }

    /**
     * Sends a displayed receipt for an incoming message, unless the user turned them off.
     */
    public void sendDisplayedReceipt(ElvavoMessage message) {
        // A message without a sender has nobody to address, and the client preference can turn
        // receipts off entirely.
        if (message == null || message.getFrom() == null
                || ElvavoConnectMassMarketImpl.ClientPreference.DISPLAYED_RECEIPT_DISABLED.isEnabled()) {
            return;
        }
        // A normal-type message addressed to the sender, carrying a displayed-receipt element that
        // names the read message's id.
        ElvavoMessage receipt = ElvavoMessage.createMessage(roomId, MessageType.normal);
        receipt.setTo(message.getFrom());
        receipt.addExtension(new MessageElementFactory.ReceiptElement(MessageElementType.DISPLAYED_RECEIPT.getName(),
                MessageElementType.DISPLAYED_RECEIPT.getNamespace(), message.getMessageId()));
        Channel channel = getChannel();
        // When the channel is missing or not ready, the receipt is dropped rather than queued.
        if (channel != null && channel.isReady()) {
            channel.send(receipt);
        }
    }

    // ---- sending ----

    public ElvavoError sendText(String text) {
        ElvavoMessage message = newOutgoing(SendType.TEXT);
        message.setBody(text);
        return send(message);
    }

    public ElvavoError sendTextWithLocation(String text, double latitude, double longitude) {
        ElvavoMessage message = newOutgoing(SendType.TEXT);
        message.setBody(text);
        message.addExtension(new MessageElementFactory.GeolocElement(latitude, longitude));
        return send(message);
    }

    /**
     * A location share: the text "location share" tagged MALocationShare, with the coordinates.
     */
    public ElvavoError sendLocation(double latitude, double longitude) {
        ElvavoMessage message = newOutgoing(SendType.LOCATION);
        // The fixed body and the MALocationShare tag mark the message as a location share; the
        // coordinates travel in a geoloc extension.
        message.setBody("location share");
        MessageElementFactory.TagsElement tags = new MessageElementFactory.TagsElement();
        tags.setTags("MALocationShare");
        message.addElement(tags);
        message.addExtension(new MessageElementFactory.GeolocElement(latitude, longitude));
        return send(message);
    }

    public ElvavoError sendEphemeral(String imageBase64, int ttl) {
        return send(newEphemeral(imageBase64, ttl));
    }

    public ElvavoError sendEphemeralWithLocation(String imageBase64, int ttl, double latitude, double longitude) {
        ElvavoMessage message = newEphemeral(imageBase64, ttl);
        message.addExtension(new MessageElementFactory.GeolocElement(latitude, longitude));
        return send(message);
    }

    private ElvavoMessage newEphemeral(String imageBase64, int ttl) {
        ElvavoMessage message = newOutgoing(SendType.EPHEMERAL);
        // The image travels inline as base64 with a fresh content id. The ttl goes both into the
        // ephemeral element and onto the message.
        MessageElementFactory.EmbeddedDataElement data = new MessageElementFactory.EmbeddedDataElement(imageBase64);
        data.setType("image/jpeg");
        data.setCid(ElvavoMessage.generateId());
        message.addElement(data);
        message.addElement(new MessageElementFactory.EphemeralElement(ttl));
        message.setTtlForEphemeral(ttl);
        return message;
    }

    public void sendImage(File imageFile, String thumbnailBase64, FileTransferListener listener,
                          Double latitude, Double longitude, MessageSendTask callback) {
        // Images have no duration, so 0 is passed.
        ElvavoMessage message = newFileMessage(SendType.IMAGE, imageFile, "image/jpeg", 0f, thumbnailBase64, latitude, longitude);
        storeAndUpload(message, imageFile, false, listener, callback);
    }

    public void sendVideo(File videoFile, Bitmap thumbnail, float duration, boolean reencode, boolean withThumbnail,
                          FileTransferListener listener, Double latitude, Double longitude, String tags,
                          MessageSendTask callback) {
        // The thumbnail is encoded as JPEG at quality 100 only when asked for and when the bitmap
        // exists and is not recycled; otherwise there is no thumbnail.
        String thumbnailBase64 = (withThumbnail && thumbnail != null && !thumbnail.isRecycled())
                ? BitmapUtils.encodeBitmapToString(thumbnail, Bitmap.CompressFormat.JPEG, 100) : null;
        ElvavoMessage message = newFileMessage(SendType.VIDEO, videoFile, "video/mp4", duration, thumbnailBase64, latitude, longitude);
        if (tags != null) {
            MessageElementFactory.TagsElement tagsElement = new MessageElementFactory.TagsElement();
            tagsElement.setTags(tags);
            message.addElement(tagsElement);
        }
        storeAndUpload(message, videoFile, reencode, listener, callback);
    }

    public void sendAudio(File audioFile, float duration, boolean reencode, FileTransferListener listener,
                          Double latitude, Double longitude, MessageSendTask callback) {
        // Audio messages never carry a thumbnail.
        ElvavoMessage message = newFileMessage(SendType.AUDIO, audioFile, "audio/mp4a-latm", duration, null, latitude, longitude);
        storeAndUpload(message, audioFile, reencode, listener, callback);
    }

    private ElvavoMessage newFileMessage(SendType type, File file, String mimeType, float duration, String thumbnailBase64,
                                         Double latitude, Double longitude) {
        ElvavoMessage message = newOutgoing(type);
        MessageElementFactory.EmbeddedFileElement fileElement = new MessageElementFactory.EmbeddedFileElement();
        // The element records name, MIME type, size and duration now; its url stays null until the
        // upload in sendMessageWithFile finishes.
        fileElement.name = file.getName();
        fileElement.mimeType = mimeType;
        fileElement.size = file.length();
        fileElement.duration = duration;
        if (thumbnailBase64 != null) {
            MessageElementFactory.EmbeddedDataElement thumbnail = new MessageElementFactory.EmbeddedDataElement(thumbnailBase64);
            thumbnail.setType("image/jpeg");
            thumbnail.setCid(ElvavoMessage.generateId());
            // The file element points to the thumbnail through the shared cid, and the thumbnail
            // element is added before the file element.
            fileElement.thumbnailCid = thumbnail.getCid();
            message.addElement(thumbnail);
        }
        message.addElement(fileElement);
        // A location is added only when both coordinates are given.
        if (latitude != null && longitude != null) {
            message.addExtension(new MessageElementFactory.GeolocElement(latitude, longitude));
        }
        return message;
    }

    private void storeAndUpload(final ElvavoMessage message, final File file, final boolean reencode,
                                final FileTransferListener listener, final MessageSendTask callback) {
        // Marked as processing before the upload starts, so the message is stored in that state.
        message.getRecord().setStatus(MessageStatus.OUTGOING_PROCESSING);
        // The insert runs asynchronously. Its task sets the local path, lets the caller's callback
        // see the stored message, then starts the upload with isNew set to true.
        insertMessage(message, new MessageSendTask() {
            @Override
            public void run() {
                message.setLocalFilePath(file.getAbsolutePath());
                if (callback != null) {
                    callback.message = message;
                    callback.run();
                }
                sendMessageWithFile(message, reencode, listener, true);
            }
        }, false);
    }

    /**
     * Sends a stored message. A message with a file not yet on the file server is uploaded first
     * and sent once the upload gives its URL; a failed upload marks the message failed.
     */
    public void sendMessageWithFile(final ElvavoMessage message, boolean reencode, final FileTransferListener listener,
                                    boolean isNew) {
        final MessageElementFactory.EmbeddedFileElement fileElement = message.getEmbeddedFileElement();
        final String localPath = message.getLocalFilePath();
        // Nothing needs uploading when there is no file element, the file already has a URL, or
        // there is no local path; the message is then sent as it is.
        if (fileElement == null || fileElement.url != null || localPath == null) {
            send(message);
            return;
        }
        final String messageId = message.getMessageId();
        FileTransferSource source;
        try {
            // A missing local file fails the message at once with the UNKNOWN code, and no upload
            // is attempted.
            source = FileTransferSource.fromFile(new File(localPath));
        } catch (FileNotFoundException e) {
            ElvavoLog.errorWithThrowable(TAG, "File of message " + messageId + " is gone", e);
            markFailed(message);
            if (listener != null) {
                listener.onTransferFailed(ElvavoError.UNKNOWN.code(), localPath);
            }
            return;
        }
        if (listener != null) {
            // The message id is passed to the listener as both transfer ids.
            listener.onTransferRegistered(messageId, messageId);
        }
        ConnectionManager connection = ConnectionManager.getInstance();
        // Only the message's to address is passed as a recipient, which for a group is the
        // multicast jid; the set stays empty when to is null.
        Set<String> recipients = new HashSet<String>();
        if (message.getTo() != null) {
            recipients.add(message.getTo());
        }
        // Marks the message as uploading; both the failure callback and the started callback
        // remove it again.
        ChatMessageRecord.outgoingMessageIds.add(messageId);
        connection.getFileUpload().upload(ElvavoDatabase.UserSettings.currentUser.getValue(), source,
                message.getContentType(), FileServer.Store.files, recipients, null, reencode, new TransferListener() {
                    @Override
                    public void onTransferStateChanged(int state, FileTransferSource failedSource) {
                        // Handled only as a failure: the message is marked failed, and the
                        // listener gets both failure callbacks, the one with a reason first.
                        ChatMessageRecord.outgoingMessageIds.remove(messageId);
                        markFailed(message);
                        if (listener != null) {
                            listener.onTransferFailedWithReason(state, "Upload failed", localPath, null);
                            listener.onTransferFailed(state, localPath);
                        }
                    }

                    @Override
                    public void onTransferStarted(int requestId, String fileUrl, FileTransferSource doneSource,
                                                  Map<String, String> extraInfo) {
                        ChatMessageRecord.outgoingMessageIds.remove(messageId);
                        // The URL may come only in extraInfo under "fileUrl". With neither source,
                        // the upload counts as failed with FILE_UPLOAD_HOST_NOT_FOUND.
                        if (fileUrl == null && extraInfo != null) {
                            fileUrl = extraInfo.get("fileUrl");
                        }
                        if (fileUrl == null) {
                            onTransferStateChanged(ElvavoError.FILE_UPLOAD_HOST_NOT_FOUND.code(), doneSource);
                            return;
                        }
                        // The URL goes into the file element, and into the media content when the
                        // message has any, before send sends the message and saves its new status.
                        fileElement.url = fileUrl;
                        if (message.ensureMediaContent()) {
                            message.getMediaContent().setEmbeddedFile(fileElement);
                        }
                        send(message);
                    }

                    @Override
                    public void onTransferProgress(FileTransferSource progressSource, long total) {
                        if (listener != null) {
                            // Named progress reports the path with the total; onBytesTransferred
                            // passes on the raw byte count.
                            listener.onTransferNamedProgress(localPath, total);
                        }
                    }

                    @Override
                    public void onBytesTransferred(long bytes) {
                        if (listener != null) {
                            listener.onTransferProgress(bytes);
                        }
                    }
                });
    }

    private void markFailed(ElvavoMessage message) {
        message.getRecord().setStatus(MessageStatus.OUTGOING_DELIVERY_FAILED);
        // The record is cached in the message's own context and saved, so the failed status
        // reaches the database.
        message.context.cacheObject(message.getRecord());
        message.context.saveAll();
    }

    /**
     * A new outgoing message of this room, addressed and typed for it.
     */
    protected ElvavoMessage newOutgoing(SendType sendType) {
        // Group rooms send groupchat messages; every other type sends chat messages.
        ElvavoMessage message = ElvavoMessage.createMessage(roomId, getChatType() == ElvavoChatType.GROUP
                ? MessageType.groupchat : MessageType.chat);
        prepareOutgoing(message, sendType);
        return message;
    }

    /**
     * Sets the content type, the recipient and the receipt requests of an outgoing message.
     */
    protected void prepareOutgoing(ElvavoMessage message, SendType sendType) {
        switch (sendType) {
            case EPHEMERAL:
                message.setContentType(MessageContentType.ephemeral);
                break;
            case IMAGE:
                message.setContentType(MessageContentType.image);
                break;
            case VIDEO:
                message.setContentType(MessageContentType.video);
                break;
            case AUDIO:
                message.setContentType(MessageContentType.audio);
                break;
            // RESEND keeps whatever content type the message already has.
            case RESEND:
                break;
            default:
                // TEXT and LOCATION land here: sms in SMS rooms, normal elsewhere.
                message.setContentType(getChatType() == ElvavoChatType.SMS ? MessageContentType.sms : MessageContentType.normal);
                break;
        }
        setRecipient(message);
        // Every message asks the server for a receipt; only non-group rooms also ask the client.
        message.addServerRequest();
        if (getChatType() != ElvavoChatType.GROUP) {
            message.addClientRequest();
        }
    }

    /**
     * A group message goes to the multicast service with every active member as bcc address; any
     * other message goes to the room's member.
     */
    protected void setRecipient(ElvavoMessage message) {
        if (getChatType() == ElvavoChatType.GROUP) {
            message.setTo(ChatJids.getMulticastJid());
            MessageElementFactory.MessageAddresses addresses = new MessageElementFactory.MessageAddresses();
            String me = ElvavoDatabase.UserSettings.currentUser.getValue();
            // Each active participant other than the current user becomes a bcc address. For
            // example, members me, a and b give bcc a and bcc b, with to set to the multicast jid.
            for (DBChatParticipant participant : DatabaseObjectFactory.ChatParticipantDao.listActiveParticipants(roomId, new ObjectContext())) {
                if (!TextUtils.equals(me, participant.getJid())) {
                    addresses.add(MessageElementFactory.MessageAddresses.Type.bcc, participant.getJid());
                }
            }
            message.addElement(addresses);
        } else {
            List<DBChatParticipant> participants = DatabaseObjectFactory.ChatParticipantDao.listParticipants(roomId, new ObjectContext());
            String me = ElvavoDatabase.UserSettings.currentUser.getValue();
            String to = null;
            // The first participant that is not the current user becomes the recipient.
            for (DBChatParticipant participant : participants) {
                if (!TextUtils.equals(me, participant.getJid())) {
                    to = participant.getJid();
                    break;
                }
            }
            if (to == null) {
                // Room ids of 1:1 rooms are the member's jid with its type in brackets.
                int bracket = roomId.lastIndexOf('(');
                // For example, room id "a@host(SMS)" gives "a@host". With no bracket, or a bracket
                // at index 0, the whole id is used.
                to = bracket > 0 ? roomId.substring(0, bracket) : roomId;
            }
            message.setTo(to);
        }
    }

    /**
     * Stores the message when it is new, then sends it. The status follows: delivering once sent,
     * failed when the channel refused it (the resend queue picks failed messages up again).
     */
    protected ElvavoError send(final ElvavoMessage message) {
        // Read before insertMessage stores the row. The insert runs synchronously, so the row
        // exists before the channel send.
        final boolean isNew = message.getRecord().isNew();
        if (isNew) {
            message.getRecord().setStatus(MessageStatus.OUTGOING_PROCESSING);
            insertMessage(message, null, true);
        }
        Channel channel = getChannel();
        int code;
        // A missing or unready channel counts as NOT_CONNECTED_SERVER, so the message ends up
        // failed rather than left processing.
        if (channel == null || !channel.isReady()) {
            code = ElvavoError.NOT_CONNECTED_SERVER.code();
        } else {
            code = channel.send(message);
        }
        ElvavoError error = ElvavoError.fromCode(code);
        // Only NO_ERROR gives delivering; any other code, such as NOT_CONNECTED_SERVER, gives
        // failed. The status is then saved through the message's context.
        message.getRecord().setStatus(error == ElvavoError.NO_ERROR
                ? MessageStatus.OUTGOING_DELIVERING : MessageStatus.OUTGOING_DELIVERY_FAILED);
        message.context.cacheObject(message.getRecord());
        message.context.saveAll();
        return error;
    }

    private static Channel getChannel() {
        // A NullPointerException from the connection lookup becomes null, and both callers in this
        // class check for null before using the channel.
        try {
            return ConnectionManager.getInstance().getChannel();
        } catch (NullPointerException e) {
            return null;
        }
    }

    /**
     * Logs how long each step of handling an incoming message took, from its first mark.
     */
    public static class Profiler {
        /**
         * Stores the first mark time for each id. The whole map is cleared once it holds more than
         * 100 ids, which bounds its size.
         */
        private final Map<String, Long> started = new ConcurrentHashMap<String, Long>();

        public void putPendingTextNow(String id, String text) {
            if (id == null) {
                return;
            }
            long now = System.currentTimeMillis();
            Long start = started.get(id);
            // The first call for an id records the start time and logs +0 ms; later calls log the
            // time since then. For example, marks at 1000 and 1250 ms log +0 and +250.
            if (start == null) {
                started.put(id, now);
                start = now;
            }
            ElvavoLog.verbose(TAG, id + ": " + text + " (+" + (now - start) + " ms)");
            if (started.size() > 100) {
                started.clear();
            }
        }
    }
}
