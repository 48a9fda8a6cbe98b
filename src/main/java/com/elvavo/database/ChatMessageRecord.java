/*
 * Maps one chat message to a row of the chat-message table. Column values go through the
 * DatabaseRecord value store as strings and are parsed back into dates, enums, ids, coordinates,
 * tags and read sets. Static methods create the table and its indexes, apply numbered schema
 * upgrades, and run room-level queries and updates. markAsRead updates the database first and then
 * patches cached ElvavoMessage records so both agree. setStatus keeps the shared
 * outgoingMessageIds set in step with which messages are delivering, and fromCursorRow copies just
 * the listed columns into a new record.
 */
package com.elvavo.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.m800.sdk.IM800Message.MessageContentType;
import com.m800.sdk.IM800Message.MessageDirection;
import com.m800.sdk.IM800Message.MessageStatus;
import com.m800.sdk.IM800Message.MessageType;
import com.elvavo.ElvavoLog;
import com.elvavo.chat.EmbeddedResource;
import com.elvavo.chat.ElvavoMessage;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.chat.MessageElementType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatMessageRecord extends DatabaseRecord {
    public static final ElvavoTable table = ElvavoTable.ChatMessage;
	private static final String tableName = table.getTableName();
    /**
     * Shared by every record: setStatus adds a message id when the status becomes
     * OUTGOING_DELIVERING and removes it for any other status.
     */
    public static final HashSet<String> outgoingMessageIds = new HashSet<String>();

    /**
     * The columns fromCursorRow copies, in schema order; inquiryId, which createTable and
     * upgradeTo132 add, is not among them.
     */
    public static final String[] columns = { "_id", "content", "date", "direction", "messageId",
            "roomId", "senderID", "recipientID", "sequence", "status", "type", "MessageType",
            "latitude", "longitude", "tags", "version", "expectedReadCount", "readJidSet",
            "recipientRead", "removed" };

    protected ChatMessageRecord() {
        super();
    }

    /**
     * Builds the full schema at once, so a new table already has every column that upgradeTo102,
     * upgradeTo126 and upgradeTo132 add later. senderID and recipientID hold _id values of chat
     * participant rows.
     */
    protected static void createTable(SQLiteDatabase elvavoDatabase) {
        String create = "CREATE TABLE "
                + tableName
                + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ","
                + "content VARCHAR"
                + ","
                + "date INTEGER" // ms
                + ","
                + "direction INTEGER"
                + ","
                + "messageId VARCHAR UNIQUE"
                + ","
                + "roomId VARCHAR"
                + ","
                + "senderID INTEGER REFERENCES "
                + ElvavoTable.ChatParticipant.getTableName()
                + "(_id)"
                + ","
                + "recipientID INTEGER REFERENCES "
                + ElvavoTable.ChatParticipant.getTableName()
                + "(_id)"
                + ","
                + "sequence VARCHAR"
                + ","
                + "status VARCHAR"
                + ","
                + "type VARCHAR"
                + ","
                + "MessageType VARCHAR"
                + ","
                + "latitude VARCHAR"
                + ","
                + "longitude VARCHAR"
                + ","
                + "tags VARCHAR"
                + ","
                + "version INTEGER"
                + ","
                + "expectedReadCount INTEGER"
                + ","
                + "readJidSet VARCHAR"
                + ","
                + "recipientRead INTEGER"
                + ","
                + "removed INTEGER"
                + ",inquiryId VARCHAR"
                + ");";
        // Indexes are created only after the table, in the same try, so a failed CREATE or index
        // is logged rather than thrown and skips the index statements that follow.
        try {
            elvavoDatabase.execSQL(create);

            // create index
            createIndexes(elvavoDatabase);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Error on create DBChatMessage", e);
        }
    }

    private static void createIndexes(SQLiteDatabase db) {
        db.execSQL(AppDatabase.createIndexSql(tableName, "_id"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "direction"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "messageId"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "roomId"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "date"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "type"));
        // Composite indexes cover queries that filter a room by direction and type, or by type
        // alone.
        db.execSQL(AppDatabase.createIndexSql(tableName, "roomId", "direction", "type"));
        db.execSQL(AppDatabase.createIndexSql(tableName, "roomId", "type"));
    }

    /**
     * Each of the three steps has its own try, so a failed index or an already present tags column
     * does not stop the media migration from running.
     */
    protected static void upgradeTo102(SQLiteDatabase elvavoDatabase) {
        try {
            elvavoDatabase.execSQL(AppDatabase.createIndexSql(tableName, "_id"));
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Exception -- updateTable102 - ", e);
        }
        try {
            // The tags column is added with a NULL default, so existing rows read as having no
            // tags and getTags returns null for them.
            SQLiteStatement statement = elvavoDatabase.compileStatement("ALTER TABLE "
                    + tableName
                    + " ADD COLUMN tags VARCHAR DEFAULT NULL");
            statement.execute();
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Exception -- updateTable102 - ", e);
        }

        try {
            migrateMediaMessages(elvavoDatabase);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Exception -- updateTable102 - ", e);
        }
    }

    /**
     * Migrate all media type messages to media message table
     */
    private static void migrateMediaMessages(SQLiteDatabase db) {
        List<ChatMessageRecord> messageList = new ObjectContext().queryListWithDatabase(db, table,
                null, null);

        // A separate context collects the new media items so they are all written by one saveAllTo
        // call after the loop.
        ObjectContext mediaResolver = new ObjectContext();

        // Only messages whose content type reports isMediaType get a media item; all other rows
        // are passed over.
        for (ChatMessageRecord message : messageList) {
            if (message.getContentType().isMediaType()) {
                MediaItemRecord mediaItem = (MediaItemRecord) mediaResolver
                        .createObject(ElvavoTable.MediaItem);

                mediaItem.setMessageId(message.getMessageId());
                mediaItem.setRoomId(message.getRoomId());
                mediaItem.setType(message.getContentType());

                // attribute1 carries embedded data as JSON and attribute2 an embedded file string.
                // attribute3 depends on the type: a TTL for ephemeral messages, or a local file
                // path for image, video and audio.
                String attribute1 = message.getAttribute1();
                String attribute2 = message.getAttribute2();
                String attribute3 = message.getAttribute3();

                MessageElementFactory.EmbeddedDataElement embeddedData = null;
                if (attribute1 != null) {
                    embeddedData = MessageElementFactory.EmbeddedDataElement.fromJson(attribute1);
                }

                MessageElementFactory.EmbeddedFileElement embeddedFile = null;
                if (attribute2 != null) {
                    embeddedFile = MessageElementFactory.EmbeddedFileElement.fromString(attribute2);
                }

                if (embeddedData != null) {
                    mediaItem.setEmbeddedData(embeddedData);
                }

                if (embeddedFile != null) {
                    mediaItem.setEmbeddedFile(embeddedFile);
                }

                EmbeddedResource resource = null;

                // animation has no break and runs on into the sticker case. Because resource is
                // already set there, the sticker branch keeps the animation type, and both cases
                // store the message content as resourceId.
                switch (message.getContentType()) {
                case animation:
                    if (resource == null) {
                        resource = new EmbeddedResource();
                        resource.type = EmbeddedResource.ResourceType.animation;
                    }
                case sticker:
                    if (resource == null) {
                        resource = new EmbeddedResource();
                        resource.type = EmbeddedResource.ResourceType.sticker;
                    }
                    resource.resourceId = message.getContent();
                    mediaItem.setEmbeddedResource(resource);
                    break;
                case ephemeral:
                    // A missing or non-numeric attribute3 leaves the TTL at 0; for example "30"
                    // gives 30, while "abc" is caught and gives 0.
                    int ttl = 0;
                    if (attribute3 != null) {
                        try {
                            ttl = Integer.valueOf(attribute3);
                        } catch (NumberFormatException nfe) {
                        }
                    }
                    mediaItem.setEphemeralTtl(ttl);
                    break;
                case image:
                case video:
                case audio:
                    if (attribute3 != null) {
                        mediaItem.setFileLocalPath(attribute3);
                    }
                    break;
                // Reached for media types with no case above; the media item created earlier stays
                // in mediaResolver with only its common fields set.
                default:
                    ElvavoLog.warn("Not media type message is being migrated to media table!! - "
                            + message.getContentType());
                    break;
                }
            }
        }

        mediaResolver.saveAllTo(db);
    }

    /**
     * All five ALTER statements share one try. If one fails, for example because removed already
     * exists, the error is logged and any columns after it in this list are not added.
     */
    protected static void upgradeTo126(SQLiteDatabase elvavoDatabase) {
        try {
            SQLiteStatement versionStatement = elvavoDatabase.compileStatement("ALTER TABLE " + tableName
                    + " ADD COLUMN version INTEGER");
            versionStatement.execute();
            SQLiteStatement readCountStatement = elvavoDatabase.compileStatement("ALTER TABLE " + tableName
                    + " ADD COLUMN expectedReadCount INTEGER");
            readCountStatement.execute();
            SQLiteStatement readJidSetStatement = elvavoDatabase.compileStatement("ALTER TABLE " + tableName
                    + " ADD COLUMN readJidSet VARCHAR");
            readJidSetStatement.execute();
            SQLiteStatement recipientReadStatement = elvavoDatabase.compileStatement("ALTER TABLE " + tableName
                    + " ADD COLUMN recipientRead INTEGER");
            recipientReadStatement.execute();
            SQLiteStatement removedStatement = elvavoDatabase.compileStatement("ALTER TABLE " + tableName
                    + " ADD COLUMN removed INTEGER");
            removedStatement.execute();
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Exception -- updateTable126 - ", e);
        }
    }

    // Adds the inquiryId column
    protected static void upgradeTo132(SQLiteDatabase elvavoDatabase) {
        try {
            SQLiteStatement statement = elvavoDatabase.compileStatement("ALTER TABLE " + tableName
                    + " ADD COLUMN inquiryId VARCHAR");
            statement.execute();
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Exception -- updateTable132 - ", e);
        }
    }

    /**
     * Sets MessageType to {@link MessageType#groupchat} for all rows whose type is a control
     * message type.
     */
    protected static void upgradeTo133(SQLiteDatabase db) {
        // The control-type string is appended straight after IN, so it has to be a parenthesised
        // SQL list of quoted type names for the statement to compile.
        try {
            SQLiteStatement statement = db.compileStatement("UPDATE "
                    + tableName
                    + " SET "
                    + "MessageType"
                    + "='"
                    + MessageType.groupchat.name()
                    + "' WHERE "
                    + "type"
                    + " IN "
                    + MessageContentType.getControlMessageSelectionString());
            statement.execute();
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Exception -- updateTable133 - ", e);
        }
    }

    /**
     * Mark all incoming unread as read in a room
     */
    public static int markAsRead(String chatRoomId) {
        Preconditions.checkNotNull(chatRoomId);

        // Only rows in this room that are still INCOMING_UNREAD change; outgoing and already read
        // rows keep their status.
        String[] selectionArgs = new String[] { chatRoomId, MessageStatus.INCOMING_UNREAD.name() };
        ContentValues values = new ContentValues();
        values.put("status", MessageStatus.INCOMING_READ.name());
        // The rows are updated first, then cached ElvavoMessage objects get the same change so they
        // match the database.
        int rows = ObjectContext
                .updateRows(
                        table,
                        values,
                        "roomId=? AND status=?",
                        selectionArgs);

        // Update cache status
        for (Map.Entry<String, WeakReference<ElvavoMessage>> entry : ElvavoMessage.messageCache
                .entrySet()) {
            String messageId = entry.getKey();
            WeakReference<ElvavoMessage> messageRef = entry.getValue();
            ElvavoMessage message = messageRef.get();
            // Entries whose message has been garbage collected are dropped from the cache as they
            // are found.
            if (message == null) {
                ElvavoMessage.messageCache.remove(messageId);
                continue;
            }

            ChatMessageRecord messageRecord = message.getRecord();
            // The same room and INCOMING_UNREAD test as the SQL selection, so cached records
            // change exactly when their rows did.
            if (messageRecord != null && chatRoomId.equals(messageRecord.getRoomId())
                    && MessageStatus.INCOMING_UNREAD == messageRecord.getStatus()) {
                messageRecord.setStatus(MessageStatus.INCOMING_READ);
            }
        }

        // The room is marked read only when at least one row changed; a room with no unread
        // messages returns 0 and is left as it is.
        if (rows > 0)
            DatabaseObjectFactory.ChatRoomDao.markRoomRead(chatRoomId);

        return rows;
    }

    public static boolean hasMessage(String messageId) {
        Preconditions.checkNotNull(messageId);
        Preconditions.checkNotNull(messageId);

        // Only _id is fetched, because just the row count matters.
        Cursor cursor = QueryHelper.queryTable(table, new String[] { "_id" },
                "messageId=?", new String[] { messageId }, null, null,
                null, null);
        // A null or already closed cursor counts as not found.
        boolean foundMessage = false;
        if (cursor != null) {
            if (!cursor.isClosed()) {
                int count = cursor.getCount();
                cursor.close();

                if (count > 0) {
                    foundMessage = true;
                }
            }
        }
        return foundMessage;
    }

    /**
     * Get chat messages by specific room id, sender id, message types and limited by count
     * 
     * @return chat messages (if any)
     */
    public static List<ChatMessageRecord> getMessages(String chatRoomId,
            MessageContentType[] types, long includedSenderId, int limit) {
        // Always returned, so callers get an empty list rather than null when nothing matches.
        List<ChatMessageRecord> records = new ArrayList<ChatMessageRecord>();

        // An empty room id, or a null or empty types array, returns the empty list without
        // querying.
        if (!TextUtils.isEmpty(chatRoomId) && types != null && types.length > 0) {
            // Generate a query string, e.g. "roomId=? AND senderID=? AND type IN ('image','video')"
            StringBuilder builder = new StringBuilder();
            builder.append("roomId").append("=? AND ");
            builder.append("senderID").append("=? AND ");
            builder.append("type");
            builder.append(" IN (");
            // Type names go into the SQL as quoted enum names; only the room id and sender id are
            // bound as arguments, in that order.
            for (int i = 0; i < types.length; i++) {
                MessageContentType type = types[i];
                if (i > 0) {
                    builder.append(",");
                }
                builder.append("'").append(type.name()).append("'");
            }
            builder.append(")");

            String queryTypes = builder.toString();
            String[] selectionArgs = new String[] { chatRoomId, String.valueOf(includedSenderId) };

            // Newest first with limit as the row limit, so a limit of 20 returns the 20 most
            // recent matching messages.
            Cursor messageCursor = QueryHelper.queryTable(ElvavoTable.ChatMessage, null,
                    queryTypes, selectionArgs, null, null, "date DESC",
                    String.valueOf(limit));
            if (messageCursor != null) {
                if (!messageCursor.isClosed()) {
                    // An empty result skips loading, but the cursor is still closed below.
                    if (messageCursor.moveToFirst()) {
                        List<DatabaseRecord> records_tmp = DatabaseRecord.loadList(
                                ElvavoTable.ChatMessage, messageCursor);
                        if (!records_tmp.isEmpty()) {
                            for (DatabaseRecord record : records_tmp)
                                records.add((ChatMessageRecord) record);
                        }
                    }

                    messageCursor.close();
                }
            }
        }

        return records;
    }

    public String getContent() {
        return this.readValue("content");
    }

    public void setContent(String content) {
        this.setValue("content", content);
    }

    /**
     * A missing or unparsable date falls back to the current time, so such a record returns a
     * different value on each call; getDateOr returns a caller-chosen fallback for the same cases.
     */
    public long getDate() {
        long timestamp = 0L;
        String value = this.readValue("date");
        if (value != null) {
            try {
                timestamp = Long.parseLong(value);
            } catch (Exception e) {
                timestamp = System.currentTimeMillis();
            }
        } else {
            timestamp = System.currentTimeMillis();
        }

        return timestamp;
    }

    /**
     * Returns defaultValue when date is missing or not a number, e.g. getDateOr(0) on a record
     * with no date gives 0.
     */
    public long getDateOr(long defaultValue) {
        long timestamp = defaultValue;
        String value = this.readValue("date");
        if (value != null) {
            try {
                timestamp = Long.parseLong(value);
            } catch (Exception e) {
                // Ignored
            }
        }

        return timestamp;
    }

    /**
     * Stored in milliseconds, matching the date column.
     */
    public void setDate(long sendTimeStamp) {
        this.setValue("date", sendTimeStamp);
    }

    public String getRoomId() {
        return this.readValue("roomId");
    }

    public void setRoomId(String roomId) {
        this.setValue("roomId", roomId);
    }

    /**
     * Reads the number stored by setDirection; a missing value, a non-number, or a value that
     * MessageDirection.valueOf throws on all fall back to INCOMING.
     */
    public MessageDirection getDirection() {
        String message_direct = this.readValue("direction");
        MessageDirection direction;
        try {
            direction = MessageDirection.valueOf(Integer.parseInt(message_direct));
        } catch (Exception e) {
            direction = MessageDirection.INCOMING;
        }

        return direction;
    }

    public void setDirection(MessageDirection direction) {
        // A null direction is stored as -1.
        this.setValue("direction", direction == null ? -1
                : direction.ordinal());
    }

    /**
     * Returns null when the column is empty or holds a name that is not a MessageType constant,
     * and only the second case is logged.
     */
    public MessageType getMessageType() {
        String messageType = this.readValue("MessageType");
        MessageType type = null;
        try {
            if (messageType != null) {
                type = MessageType.valueOf(messageType);
            }
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Cannot get message type!", e);
        }

        return type;
    }

    public void setMessageType(MessageType messageType) {
        this.setValue("MessageType", messageType == null ? null
                : messageType.name());
    }

    /**
     * A null column reads as normal; any other string is resolved by
     * MessageContentType.fromString.
     */
    public MessageContentType getContentType() {
        MessageContentType messageContentType = MessageContentType.normal;
        String content_type = this.readValue("type");
        if (content_type != null) {
            messageContentType = MessageContentType.fromString(content_type);
        }

        return messageContentType;
    }

    public void setContentType(MessageContentType contentType) {
        this.setValue("type", contentType.name());
    }

    /**
     * A missing status reads as INVALID.
     */
    public MessageStatus getStatus() {
        MessageStatus message_status = MessageStatus.INVALID;
        String delivery_status = this.readValue("status");
        if (delivery_status != null) {
            message_status = MessageStatus.fromString(delivery_status);
        }

        return message_status;
    }

    /**
     * Updates outgoingMessageIds before storing the status name, using whatever messageId this
     * record holds at the time of the call; e.g. OUTGOING_DELIVERING adds the id, and a later
     * INCOMING_READ or any other status removes it.
     */
    public void setStatus(MessageStatus status) {
        if (status == MessageStatus.OUTGOING_DELIVERING)
            outgoingMessageIds.add(this.getMessageId());
        else
            outgoingMessageIds.remove(this.getMessageId());
        this.setValue("status", status.name());
    }

    /**
     * A missing senderID returns -1, and getRecipientId does the same for recipientID.
     */
    public long getSenderId() {
        long senderId = -1;
        String id = this.readValue("senderID");
        if (id != null) {
            senderId = Long.parseLong(id);
        }

        return senderId;
    }

    public void setSenderId(long senderId) {
        this.setValue("senderID", senderId);
    }

    public long getRecipientId() {
        long recipientId = -1;
        String id = this.readValue("recipientID");
        if (id != null) {
            recipientId = Long.parseLong(id);
        }

        return recipientId;
    }

    public void setRecipientId(long sender) {
        this.setValue("recipientID", sender);
    }

    public String getMessageId() {
        return this.readValue("messageId");
    }

    public void setMessageId(String messageId) {
        this.setValue("messageId", messageId);
    }

    /**
     * Called only from migrateMediaMessages; createTable defines no attribute columns, so these
     * return whatever the loaded row holds under those names.
     */
    private String getAttribute1() {
        return this.readValue("attribute1");
    }

    private String getAttribute2() {
        return this.readValue("attribute2");
    }

    private String getAttribute3() {
        return this.readValue("attribute3");
    }

    /**
     * A missing latitude returns -1, and getLongitude does the same for longitude.
     */
    public double getLatitude() {
        double latitude = -1;
        String number = this.readValue("latitude");
        if (number != null) {
            latitude = Double.parseDouble(number);
        }

        return latitude;
    }

    public void setLatitude(double latitude) {
        this.setValue("latitude", latitude);
    }

    public double getLongitude() {
        double longitude = -1;
        String number = this.readValue("longitude");
        if (number != null) {
            longitude = Double.parseDouble(number);
        }

        return longitude;
    }

    public void setLongitude(double longitude) {
        this.setValue("longitude", longitude);
    }

    /**
     * A null column gives null rather than an empty element; otherwise a TAGS element is built and
     * handed the stored string.
     */
    public MessageElementFactory.TagsElement getTags() {
        String tags = this.readValue("tags");
        MessageElementFactory.TagsElement element = null;
        if (tags != null) {
            element = new MessageElementFactory.TagsElement(MessageElementType.TAGS.getName(),
                    MessageElementType.TAGS.getNamespace());
            element.setTags(tags);
        }

        return element;
    }

    public void setTags(MessageElementFactory.TagsElement tags) {
        this.setValue("tags", tags == null ? null : tags.getTags());
    }

    public void setVersion(long messageVersion) {
        this.setValue("version", messageVersion);
    }

    public void setExpectedReadCount(int readCount) {
        this.setValue("expectedReadCount", readCount);
    }

    public int getExpectedReadCount() {
        // Falls back to 1 when the column has no value.
        return this.getInt("expectedReadCount", 1);
    }

    /**
     * Ids are joined with "__,__", e.g. {a, b} is stored as "a__,__b" in the set's iteration
     * order; null or an empty set stores an empty string.
     */
    public void setReadJidSet(Set<String> jids) {
        if (jids == null || jids.isEmpty()) {
            this.setValue("readJidSet", "");
        } else {
            this.setValue("readJidSet", TextUtils.join("__,__", jids));
        }
    }

    public Set<String> getReadJidSet() {
        Set<String> jidSet = new HashSet<String>();
        String value = this.readValue("readJidSet");
        if (!TextUtils.isEmpty(value)) {
            // The same separator splits the value back apart, and an empty string reads as an
            // empty set, so null and empty inputs to setReadJidSet both come back as an empty set.
            jidSet.addAll(Arrays.asList(value.split("__,__")));
        }

        return jidSet;
    }

    public void setRecipientRead(boolean isRead) {
        this.setValue("recipientRead", isRead ? 1 : 0);
    }

    public boolean isRecipientRead() {
        // Stored as 1 or 0, and only 1 counts as read; a missing value falls back to 0, as it does
        // for removed.
        return this.getInt("recipientRead", 0) == 1;
    }

    public boolean isRemoved() {
        return this.getInt("removed", 0) == 1;
    }

    public void setInquiryId(String inquiryId) {
        this.setValue("inquiryId", inquiryId);
    }

    @Override
    public ElvavoTable getTable() {
        return table;
    }

    /**
     * Creates a ChatMessageRecord holding only the values of {@link #columns} read from the
     * given record.
     */
    public static ChatMessageRecord fromCursorRow(DBChatMessage statement) {
        // Copies only the names in columns from the given DBChatMessage into loadedValues, so
        // columns outside that list, such as inquiryId, are not carried over.
        ChatMessageRecord message = DatabaseObjectFactory.newChatMessage();
        for (String column : ChatMessageRecord.columns) {
            message.loadedValues.put(column, statement.readValue(column));
        }

        return message;
    }
}
