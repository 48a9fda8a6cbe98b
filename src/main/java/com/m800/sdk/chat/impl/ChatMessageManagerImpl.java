/*
 * Adapts a chat-room and database layer to the IM800ChatMessageManager interface as a process-wide
 * singleton. The send methods validate their arguments, look the room up by id and hand the
 * content to it; the file, video and audio sends wrap the caller's StatusCallback in an
 * UploadListener, which puts itself in uploadListeners once the transfer is registered so
 * cancelFileTransfer can find it. The query methods run SQL over the chat message tables and wrap
 * rows in message subclasses chosen by content type. The constructor registers the instance as a
 * message view listener, so database change callbacks arrive here. Those callbacks turn changed
 * fields into Bundles and post them to the main thread for that room's listeners plus the global
 * ones.
 */
package com.m800.sdk.chat.impl;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.m800.sdk.IM800Message;
import com.m800.sdk.IM800Room;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.IM800ChatMessageManager;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.M800MessageLocation;
import com.m800.sdk.common.StatusCallback;
import com.elvavo.ElvavoLog;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.connect.object.IMessageViewListener;
import com.elvavo.database.DBSmsMessage;
import com.elvavo.database.ChatMessageRecord;
import com.elvavo.database.DBChatMessage;
import com.elvavo.database.DBChatParticipant;
import com.elvavo.database.MediaItemRecord;
import com.elvavo.database.ObjectContext;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.QueryHelper;
import com.elvavo.filetransfer.BitmapUtils;
import com.elvavo.filetransfer.FileTransferListener;
import com.elvavo.utils.AesCrypto;
import com.elvavo.utils.ServiceExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every public method runs on the caller's thread. Only listener dispatch is moved to the main
 * thread, through ServiceExecutor.postToMainThread.
 */
public class ChatMessageManagerImpl implements IM800ChatMessageManager, IMessageViewListener {

    private static final String TAG = ChatMessageManagerImpl.class.getSimpleName();
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static ChatMessageManagerImpl sInstance;
    /**
     * Maps a room id to the listeners for that room only. Holding sets means adding the same
     * listener twice keeps one entry. It is guarded by listenerLock, as is globalListeners.
     */
    private Map<String, Set<IM800ChatMessageManager.MessageListener>> roomListeners = new HashMap<>();

    /**
     * These listeners get events for every room, together with that room's own listeners.
     */
    private Set<IM800ChatMessageManager.MessageListener> globalListeners = new HashSet<>();
    private final Object listenerLock = new Object();
    /**
     * Maps a room id to its chat state listeners. It is guarded by chatStateLock, which is
     * separate from listenerLock so the two kinds of dispatch never wait on each other.
     */
    private Map<String, Set<IM800ChatMessageManager.ChatStateListener>> chatStateListeners = new HashMap<>();
    private final Object chatStateLock = new Object();
    /**
     * Keyed by the upload id given to UploadListener.onTransferRegistered and cleared by its
     * failure callbacks. It is concurrent because those callbacks write to it without taking
     * listenerLock, while cancelFileTransfer reads it.
     */
    private Map<String, UploadListener> uploadListeners = new ConcurrentHashMap<>();

    /**
     * The class monitor makes the null check and construction atomic, so two first callers cannot
     * both build an instance and register twice as a view listener.
     */
    public static synchronized IM800ChatMessageManager getInstance() {
        if (sInstance == null) {
            sInstance = new ChatMessageManagerImpl();
        }

        return sInstance;
    }

    /**
     * The constructor only runs from getInstance, so the registration with the chat room class
     * happens once per process.
     */
    private ChatMessageManagerImpl() {
        ElvavoChatRoom.addMessageViewListener(this, null);
    }

    /**
     * A blank id or blank text throws. A room id that is not found returns INVALID_PARAMETER and
     * sends nothing. Otherwise the room's send result is converted by ChatHelper.toRoomError.
     */
    @Override
    public M800ChatRoomError sendTextMessage(String roomID, String text, M800MessageLocation location) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID cannot be null or empty!");
        }
        if (TextUtils.isEmpty(text)) {
            throw new IllegalArgumentException("text cannot be null or empty!");
        }
        ElvavoChatRoom room = ElvavoChatRoom.findById(roomID);
        M800ChatRoomError error;
        if (room != null) {
            // A location is attached only for rooms that are not SMS rooms. An SMS room falls
            // through to sendText and drops the location.
            if (location != null && room.getType() != IM800Room.RoomType.SMS) {
                error = ChatHelper.toRoomError(room.sendTextWithLocation(text, location.getLatitude(), location.getLongitude()));
            } else {
                error = ChatHelper.toRoomError(room.sendText(text));
            }
        } else {
            error = M800ChatRoomError.INVALID_PARAMETER;
        }
        return error;
    }

    /**
     * This follows the same pattern as sendTextMessage. Here a null location throws instead of
     * being optional.
     */
    @Override
    public M800ChatRoomError sendLocationMessage(String roomID, M800MessageLocation location) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID cannot be null or empty!");
        }
        if (location == null) {
            throw new IllegalArgumentException("location cannot be null or empty!");
        }
        ElvavoChatRoom room = ElvavoChatRoom.findById(roomID);
        M800ChatRoomError error;
        if (room != null) {
            error = ChatHelper.toRoomError(room.sendLocation(location.getLatitude(), location.getLongitude()));
        } else {
            error = M800ChatRoomError.INVALID_PARAMETER;
        }
        return error;
    }

    /**
     * A ttl of zero is accepted; only negative values throw. When the room is found, the bitmap is
     * recycled before this returns, so the caller must not draw it again. When the room is
     * missing, the bitmap is left untouched.
     */
    @Override
    public M800ChatRoomError sendImageMessage(String roomID, Bitmap ephemeralBitmap, int ttl,
                                              M800MessageLocation location) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID cannot be null or empty!");
        }
        if (ephemeralBitmap == null || ephemeralBitmap.isRecycled()) {
            throw new IllegalArgumentException("ephemeralBitmap is null or is recycled!");
        }
        if (ttl < 0) {
            throw new IllegalArgumentException("TTL cannot be negative!");
        }

        ElvavoChatRoom room = ElvavoChatRoom.findById(roomID);
        M800ChatRoomError error;
        if (room != null) {
            // The bitmap is compressed as JPEG at quality 100 into a string. This has to happen
            // before recycle(), because a recycled bitmap has no pixels to encode.
            String thumbnail = BitmapUtils.encodeBitmapToString(ephemeralBitmap,
                    Bitmap.CompressFormat.JPEG, 100);
            ephemeralBitmap.recycle();

            if (location == null) {
                error = ChatHelper.toRoomError(room.sendEphemeral(thumbnail, ttl));
            } else {
                error = ChatHelper.toRoomError(
                        room.sendEphemeralWithLocation(thumbnail, ttl, location.getLatitude(),
                                location.getLongitude()));
            }
        } else {
            error = M800ChatRoomError.INVALID_PARAMETER;
        }
        return error;
    }

    /**
     * NO_ERROR only means the file was handed to the room. The real outcome reaches statusCallback
     * later, through the UploadListener. A thumbnail is optional; when given, it is encoded as
     * JPEG at quality 100 and then recycled.
     */
    @Override
    public M800ChatRoomError sendFileMessage(String roomID, File imageFile, Bitmap thumbnail,
                                              M800MessageLocation location, StatusCallback statusCallback) {

        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID cannot be null or empty!");
        }
        if (imageFile == null || !imageFile.exists() || !imageFile.isFile()) {
            throw new IllegalArgumentException("imageFile is not valid!");
        }

        ElvavoChatRoom room = ElvavoChatRoom.findById(roomID);
        M800ChatRoomError error;
        if (room != null) {
            String thumbnailStr = null;
            if (thumbnail != null) {
                thumbnailStr = BitmapUtils.encodeBitmapToString(thumbnail,
                        Bitmap.CompressFormat.JPEG, 100);
                thumbnail.recycle();
            }
            // The listener is created even without a callback. That way the transfer still
            // registers in uploadListeners, and cancelFileTransfer can attach a callback later.
            UploadListener listener = new UploadListener();
            if (statusCallback != null) {
                listener.setListener(statusCallback);
            }
            // Boxed Doubles let a missing location be passed on as null rather than as a zero
            // coordinate.
            Double latitude = null;
            Double longitude = null;
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
            room.sendImage(imageFile, thumbnailStr, listener, latitude, longitude, null);
            error = M800ChatRoomError.NO_ERROR;
        } else {
            error = M800ChatRoomError.INVALID_PARAMETER;
        }
        return error;
    }

    /**
     * Unlike sendFileMessage, this passes the thumbnail to the room as a Bitmap rather than as an
     * encoded string. It is recycled only after sendVideo returns.
     */
    @Override
    public M800ChatRoomError sendVideoMessage(String roomID, File videoFile, float duration,
                                              Bitmap thumbnail, M800MessageLocation location,
                                              StatusCallback statusCallback) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID cannot be null or empty!");
        }
        if (videoFile == null || !videoFile.exists() || !videoFile.isFile()) {
            throw new IllegalArgumentException("videoFile is not valid!");
        }

        ElvavoChatRoom room = ElvavoChatRoom.findById(roomID);
        M800ChatRoomError error;
        if (room != null) {
            UploadListener listener = new UploadListener();
            if (statusCallback != null) {
                listener.setListener(statusCallback);
            }
            Double latitude = null;
            Double longitude = null;
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
            room.sendVideo(videoFile, thumbnail, duration, true, true, listener, latitude,
                    longitude, null, null);
            // The isRecycled check avoids recycling again a bitmap that is already recycled.
            if (thumbnail != null && !thumbnail.isRecycled()) {
                thumbnail.recycle();
            }
            error = M800ChatRoomError.NO_ERROR;
        } else {
            error = M800ChatRoomError.INVALID_PARAMETER;
        }
        return error;
    }

    /**
     * The audio path takes no thumbnail. Otherwise it mirrors the video path: a listener wraps the
     * callback, and a missing location becomes null coordinates.
     */
    @Override
    public M800ChatRoomError sendAudioMessage(String roomID, File audioFile, float duration,
                                              M800MessageLocation location, StatusCallback statusCallback) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID cannot be null or empty!");
        }
        if (audioFile == null || !audioFile.exists() || !audioFile.isFile()) {
            throw new IllegalArgumentException("audioFile is not valid!");
        }

        ElvavoChatRoom room = ElvavoChatRoom.findById(roomID);
        M800ChatRoomError error;
        if (room != null) {
            UploadListener listener = new UploadListener();
            if (statusCallback != null) {
                listener.setListener(statusCallback);
            }
            Double latitude = null;
            Double longitude = null;
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
            room.sendAudio(audioFile, duration, false, listener, latitude, longitude, null);
            error = M800ChatRoomError.NO_ERROR;
        } else {
            error = M800ChatRoomError.INVALID_PARAMETER;
        }
        return error;
    }

    /**
     * A blank id returns false here instead of throwing. A found entry only gets its callback
     * replaced. Passing a null statusCallback therefore stops any further reports for that
     * transfer and returns true.
     */
    @Override
    public boolean cancelFileTransfer(String messageID, StatusCallback statusCallback) {
        boolean result;
        if (TextUtils.isEmpty(messageID)) {
            result = false;
        }  else {
            UploadListener listener = uploadListeners.get(messageID);
            if (listener != null) {
                listener.setListener(statusCallback);
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Counts the room's rows that are not removed and have status INCOMING_UNREAD. For example,
     * five rows where two are read and one has removed=1 give 2. A null, closed or empty cursor
     * yields 0.
     */
    @Override
    public int getRoomPendingCount(String roomID) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID is null or empty!");
        }
        final int fPending = 0;
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(*) FROM ").append(ChatMessageRecord.table.name());
        // Treating a NULL removed column the same as 0 counts rows that never had the flag
        // written.
        sql.append(" WHERE roomId=? AND (removed IS NULL OR removed=?) AND status=?");
        Cursor cursor = QueryHelper.rawQuery(sql.toString(), new String[]{roomID, "0",
                IM800Message.MessageStatus.INCOMING_UNREAD.name()});
        int pending = fPending;
        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                pending = cursor.getInt(0);
            }
            cursor.close();
        }
        return pending;
    }

    /**
     * This is the same unread-message count as getRoomPendingCount, taken across all rooms.
     */
    @Override
    public int getMessageCount() {
        final int fCount = 0;
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(*) FROM ").append(ChatMessageRecord.table.name());
        sql.append(" WHERE (removed IS NULL OR removed=?) AND status=?");
        Cursor cursor = QueryHelper.rawQuery(sql.toString(), new String[]{"0",
                IM800Message.MessageStatus.INCOMING_UNREAD.name()});
        int count = fCount;
        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Counts rooms, not messages. If room A has three unread messages and room B has one, the
     * result is 2.
     */
    @Override
    public int getUnreadCount() {
        final int fCount = 0;
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT (DISTINCT roomId) FROM ").append(ChatMessageRecord.table.name());
        sql.append(" WHERE (removed IS NULL OR removed=?) AND status=?");
        Cursor cursor = QueryHelper.rawQuery(sql.toString(), new String[] {"0",
                IM800Message.MessageStatus.INCOMING_UNREAD.name()});
        int count = fCount;
        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Returns the newest row in the room that is not removed, or null when there is none. Rows
     * with the same date are ordered by the higher _id. Unlike getMessageById, it builds the
     * message straight from the cursor, with no sender or recipient lookup.
     */
    @Override
    public IM800ChatMessage getMessage(String roomID) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID is null or empty!");
        }
        DBChatMessage message = null;
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ").append(DBChatMessage.table.name());
        sql.append(" WHERE roomId=? AND (removed IS NULL OR removed=?)");
        sql.append(" ORDER BY date DESC, _id DESC ");
        sql.append("LIMIT 1");
        Cursor cursor = QueryHelper.rawQuery(sql.toString(), new String[] {roomID, "0"});
        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                message = DBChatMessage.fromCursor(cursor);
            }
            cursor.close();
        }
        return toChatMessage(message);
    }

    /**
     * Returns null when no message has this id.
     */
    @Override
    public IM800ChatMessage getMessageById(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            throw new IllegalArgumentException("messageId is null or empty!");
        }
        // A fresh ObjectContext is used per call. Found records go through buildChatMessage, which
        // also attaches the media item and the sender and recipient JIDs.
        ChatMessageRecord record = DatabaseObjectFactory.ChatMessageDao.getChatMessage(messageId, false, new ObjectContext());
        return record != null ? buildChatMessage(record) : null;
    }

    /**
     * fetchSize is an int and is appended straight into the LIMIT clause. A value of 0 gives an
     * empty list. Descending returns the newest messages first, and ascending returns the oldest
     * first.
     */
    @Override
    public List<IM800ChatMessage> getMessages(String roomID, int fetchSize, boolean descending) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID is null or empty!");
        }
        if (fetchSize < 0) {
            throw new IllegalArgumentException("limit cannot be negative!");
        }
        final int fLimit = fetchSize;
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ").append(DBChatMessage.table.name());
        sql.append(" WHERE roomId=? AND (removed IS NULL OR removed=?)");
        if (descending) {
            sql.append(" ORDER BY date DESC, _id DESC ");
            sql.append("LIMIT ").append(fetchSize);
        } else {
            sql.append(" ORDER BY date, _id ");
            sql.append("LIMIT ").append(fetchSize);
        }
        Cursor cursor = QueryHelper.rawQuery(sql.toString(), new String[] {roomID, "0"});
        return toMessageList(cursor, fLimit);
    }

    @Override
    public byte[] getThumbnail(String messageID) {
        if (TextUtils.isEmpty(messageID)) {
            throw new IllegalArgumentException("messageID is null or empty!");
        }
        // Every failure path leaves this null. Each one logs, except a null result from decrypt
        // and a decode failure, which is logged with its exception.
        byte[] thumbnail = null;
        // The message lookup and the media item lookup share this one context.
        ObjectContext context = new ObjectContext();
        ChatMessageRecord record = DatabaseObjectFactory.ChatMessageDao.getChatMessage(messageID, false, context);
        if (record == null) {
            ElvavoLog.error(TAG, "Chat message not found!");
        } else {
            // Only ephemeral messages store their image as embedded data. For any other type this
            // returns null.
            if (record.getContentType() != IM800Message.MessageContentType.ephemeral) {
                ElvavoLog.error(TAG, "Chat message is not epehemeral!");
            } else {
                MediaItemRecord mediaItem = DatabaseObjectFactory.MediaItemDao.findMediaItem(messageID, context);
                if (mediaItem == null) {
                    ElvavoLog.error(TAG, "Media item not found!");
                } else {
                    MessageElementFactory.EmbeddedDataElement element = mediaItem.getEmbeddedData();
                    if (element == null || element.getData() == null) {
                        ElvavoLog.error(TAG, "Media item data not found!");
                    } else {
                        // The stored data is passed through AesCrypto.decrypt and then
                        // Base64-decoded into raw bytes. When decrypt returns null, the method
                        // returns null without logging.
                        String base64Data = AesCrypto.decrypt(element.getData());
                        if (base64Data != null) {
                            try {
                                // Base64.decode throws IllegalArgumentException on malformed
                                // input. The catch turns that into a logged null result.
                                thumbnail = Base64.decode(base64Data, Base64.DEFAULT);
                            } catch (Exception e) {
                                ElvavoLog.errorWithThrowable(TAG, "Failed to decode ephemeral data", e);
                            }
                        }
                    }

                }
            }
        }
        return thumbnail;
    }

    /**
     * The id is treated as a message id. Only ephemeral messages with a media item are changed:
     * their ephemeral TTL is set to ttl. The method returns what saveAll reports, and false when
     * the message, its type or its media item does not match.
     */
    @Override
    public boolean setRoomMuted(String messageID, int ttl) {
        boolean result = false;
        if (TextUtils.isEmpty(messageID)) {
            throw new IllegalArgumentException("messageID is null or empty!");
        }
        if (ttl < 0) {
            throw new IllegalArgumentException("TTL cannot be negative!");
        }
        // The media item is loaded through this same context before saveAll is called on it, which
        // is how the TTL change reaches storage.
        ObjectContext context = new ObjectContext();
        ChatMessageRecord record = DatabaseObjectFactory.ChatMessageDao.getChatMessage(messageID, false, context);
        if (record != null && record.getContentType() == IM800Message.MessageContentType.ephemeral) {
            MediaItemRecord mediaItem = DatabaseObjectFactory.MediaItemDao.findMediaItem(messageID, context);
            if (mediaItem != null) {
                mediaItem.setEphemeralTtl(ttl);
                result = context.saveAll();
            }
        }
        return result;
    }

    /**
     * Only ephemeral messages are affected. The message row stays, but its embedded data is
     * cleared, so a later getThumbnail for the id logs that the data was not found and returns
     * null.
     */
    @Override
    public boolean deleteMessage(String messageID) {
        boolean result = false;
        if (TextUtils.isEmpty(messageID)) {
            throw new IllegalArgumentException("messageID is null or empty!");
        }
        ObjectContext context = new ObjectContext();
        ChatMessageRecord record = DatabaseObjectFactory.ChatMessageDao.getChatMessage(messageID, false, context);
        if (record != null && record.getContentType() == IM800Message.MessageContentType.ephemeral) {
            MediaItemRecord mediaItem = DatabaseObjectFactory.MediaItemDao.findMediaItem(messageID, context);
            if (mediaItem != null) {
                mediaItem.setEmbeddedData(null);
                result = context.saveAll();
            }
        }
        return result;
    }

    /**
     * The size is only the list's starting capacity. The result holds however many rows the cursor
     * has. The cursor is always closed here once it is non-null and open.
     */
    private List<IM800ChatMessage> toMessageList(Cursor cursor, int size) {
        List<IM800ChatMessage> result = new ArrayList<>(size);
        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                do {
                    result.add(toChatMessage(DBChatMessage.fromCursor(cursor)));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Ephemeral is tested before isMediaType, so ephemeral messages always become
     * EphemeralChatMessage, whatever isMediaType reports for them. Types that are not ephemeral,
     * media, sms or control become GroupChatRoomEntry. A null input returns null.
     */
    private IM800ChatMessage toChatMessage(DBChatMessage message) {
        ChatMessageImpl chatMessage;
        if (message == null) {
            chatMessage = null;
        } else {
            IM800Message.MessageContentType contentType = message.getMessage().getContentType();
            if (contentType == IM800Message.MessageContentType.ephemeral) {
                chatMessage = new EphemeralChatMessage(message);
            } else if (contentType.isMediaType()) {
                chatMessage = new MediaChatMessage(message);
            } else if (contentType == IM800Message.MessageContentType.sms) {
                chatMessage = new SmsChatMessage(message);
            } else if (contentType.isControlMessage()) {
                chatMessage = new ChatMessageImpl(message);
            } else {
                chatMessage = new GroupChatRoomEntry(message);
            }
        }
        return chatMessage;
    }

    /**
     * A null listener throws NullPointerException, not IllegalArgumentException. A listener added
     * twice is kept once.
     */
    @Override
    public void addMessageListener(MessageListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }
        synchronized (listenerLock) {
            globalListeners.add(listener);
        }
    }

    /**
     * The room's set is created the first time a listener is added for that room.
     */
    @Override
    public void addRoomMessageListener(String roomID, IM800ChatMessageManager.MessageListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("Room ID is empty!");
        }
        synchronized (listenerLock) {
            Set<IM800ChatMessageManager.MessageListener> listeners = roomListeners.get(roomID);
            if (listeners == null) {
                listeners = new HashSet<>();
                roomListeners.put(roomID, listeners);
            }
            listeners.add(listener);
        }
    }

    /**
     * The listener is removed from every room set and from the global set. Sets left empty stay in
     * the map.
     */
    @Override
    public void removeMessageListener(MessageListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null!");
        }
        synchronized (listenerLock) {
            for (Set<IM800ChatMessageManager.MessageListener> listeners : roomListeners.values()) {
                listeners.remove(listener);
            }
            globalListeners.remove(listener);
        }
    }

    /**
     * Returns a copy made under the lock, so callbacks can run without the lock and may add or
     * remove listeners during dispatch. Room listeners come first. A listener registered both for
     * the room and globally appears twice, so it is called twice per event.
     */
    private List<IM800ChatMessageManager.MessageListener> getListeners(String roomID) {
        List<IM800ChatMessageManager.MessageListener> listeners = new ArrayList<>();
        synchronized (listenerLock) {
            Set<IM800ChatMessageManager.MessageListener> roomSpecific = roomListeners.get(roomID);
            if (roomSpecific != null) {
                listeners.addAll(roomSpecific);
            }
            listeners.addAll(globalListeners);
        }
        return listeners;
    }

    /**
     * Chat state has no global listeners; only the room's own set is copied.
     */
    private List<IM800ChatMessageManager.ChatStateListener> getChatStateListeners(String roomID) {
        List<IM800ChatMessageManager.ChatStateListener> listeners = new ArrayList<>();
        synchronized (chatStateLock) {
            Set<IM800ChatMessageManager.ChatStateListener> roomSpecific = chatStateListeners.get(roomID);
            if (roomSpecific != null) {
                listeners.addAll(roomSpecific);
            }
        }
        return listeners;
    }

    /**
     * Removed records, and rooms with no room or global listener, are ignored. A change to
     * messageId marks a newly stored message, which is built in full and sent as
     * onMessageReceived. Any other change becomes a Bundle of changed fields sent as onRoomEvent.
     */
    @Override
    public void onChatRoomEvent(ChatMessageRecord chatMessageRecord, MessageEvent event) {
        if (!chatMessageRecord.isRemoved() && !getListeners(chatMessageRecord.getRoomId()).isEmpty()) {
            final String roomID = chatMessageRecord.getRoomId();
            if (chatMessageRecord.hasChangedValue("messageId")) {
                ElvavoLog.debug(TAG, "<onIncomingMessage> new message");
                // The message and the bundle are built here, on the calling thread, while the
                // record still holds this change set. Only delivery is deferred.
                final IM800ChatMessage newMessage = buildChatMessage(chatMessageRecord);
                ServiceExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Listeners are read again on the main thread, so one removed between
                        // posting and running is not called.
                        for (IM800ChatMessageManager.MessageListener listener : getListeners(roomID)) {
                            listener.onMessageReceived(newMessage);
                        }
                    }
                });
            } else {
                final String messageID = chatMessageRecord.getMessageId();
                final Bundle data = buildMessageBundle(chatMessageRecord);
                ServiceExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        for (IM800ChatMessageManager.MessageListener listener : getListeners(roomID)) {
                            listener.onRoomEvent(messageID, data);
                        }
                    }
                });
            }
        }
    }

    /**
     * This has the same structure as onChatRoomEvent, except that a newly stored message is
     * delivered as onMessageUpdated rather than onMessageReceived.
     */
    @Override
    public void onChatRoomStateChanged(ChatMessageRecord chatMessageRecord, MessageEvent event) {
        if (!chatMessageRecord.isRemoved() && !getListeners(chatMessageRecord.getRoomId()).isEmpty()) {
            final String roomID = chatMessageRecord.getRoomId();
            if (chatMessageRecord.hasChangedValue("messageId")) {
                ElvavoLog.debug(TAG, "<onOutgoingMessage> new message");
                final IM800ChatMessage newMessage = buildChatMessage(chatMessageRecord);
                ServiceExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        for (IM800ChatMessageManager.MessageListener listener : getListeners(roomID)) {
                            listener.onMessageUpdated(newMessage);
                        }
                    }
                });
            } else {
                final String messageID = chatMessageRecord.getMessageId();
                final Bundle data = buildMessageBundle(chatMessageRecord);
                ServiceExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        for (IM800ChatMessageManager.MessageListener listener : getListeners(roomID)) {
                            listener.onRoomEvent(messageID, data);
                        }
                    }
                });
            }
        }
    }

    /**
     * When both arguments are given, the media item wins. When both are null, roomID stays null
     * and nothing is posted.
     */
    @Override
    public void onSmsMessageEvent(MediaItemRecord mediaItemTable, DBSmsMessage dbSmsMessage) {
        final String roomID;
        final String messageID;
        final Bundle data;
        if (mediaItemTable != null) {
            roomID = mediaItemTable.getRoomId();
            messageID = mediaItemTable.getMessageId();
            data = buildMediaBundle(mediaItemTable);
        } else if (dbSmsMessage != null) {
            roomID = dbSmsMessage.getRoomId();
            // An SMS record's start date is used as the message id handed to listeners.
            messageID = dbSmsMessage.getStartDate();
            data = buildSmsBundle(dbSmsMessage);
        } else {
            roomID = null;
            messageID = null;
            data = null;
        }
        if (!TextUtils.isEmpty(roomID) && !getListeners(roomID).isEmpty()) {
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800ChatMessageManager.MessageListener listener : getListeners(roomID)) {
                        listener.onRoomEvent(messageID, data);
                    }
                }
            });
        }
    }

    /**
     * ChatHelper.toChatState converts the element once, before posting, and only when the room has
     * chat state listeners.
     */
    @Override
    public void onChatStateChanged(final String roomID, final String sender, MessageElementFactory.ChatStateElement chatStateElement) {
        ElvavoLog.debug(TAG, "ChatStateChanged");
        if (!getChatStateListeners(roomID).isEmpty()) {
            final IM800ChatMessageManager.ChatState chatState = ChatHelper.toChatState(chatStateElement);
            ElvavoLog.debug(TAG, String.format("ChatStateChanged: roomId=%s, sender=%s, chatState=%s "
                    , roomID, sender, chatState));
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (IM800ChatMessageManager.ChatStateListener listener : getChatStateListeners(roomID)) {
                        listener.onChatStateChanged(roomID, sender, chatState);
                    }
                }
            });
        }
    }

    /**
     * Each changed field with a known key becomes a string entry named after a ChatMessageValue
     * constant. Other keys are ignored. For example, a change set {status=SENT, date=1700} yields
     * Status="SENT" and Date="1700".
     */
    private Bundle buildMessageBundle(ChatMessageRecord chatMessageRecord) {
        Set<Map.Entry<String, Object>> changeSet = chatMessageRecord.getChangeSet();
        Bundle data = new Bundle();
        for (Map.Entry<String, Object> entry : changeSet) {
            switch (entry.getKey()) {
                case "recipientRead":
                    data.putString(ChatMessageValue.IsDisplayed.name(),
                            entry.getValue().toString());
                    break;
                case "date":
                    data.putString(ChatMessageValue.Date.name(), entry.getValue().toString());
                    break;
                // The stored value is a participant row id. It is replaced by that participant's
                // jid. Negative ids and values that fail to parse produce no entry.
                case "senderID":
                    try {
                        long senderId = Long.valueOf(entry.getValue().toString());
                        if (senderId >= 0) {
                            DBChatParticipant jid =
                                    new ObjectContext().findById(DBChatParticipant.table, senderId);
                            if (jid != null) {
                                data.putString(ChatMessageValue.SenderJID.name(),
                                        jid.getJid());
                            }
                        }
                    } catch (Exception e) {
                        // values that are not valid ids are skipped
                    }
                    break;
                // This works like senderID, but the participant's JID is stored under
                // RecipientJID. Each id lookup opens its own ObjectContext.
                case "recipientID":
                    try {
                        long recipientId = Long.valueOf(entry.getValue().toString());
                        if (recipientId >= 0) {
                            DBChatParticipant jid =
                                    new ObjectContext().findById(DBChatParticipant.table, recipientId);
                            if (jid != null) {
                                data.putString(ChatMessageValue.RecipientJID.name(),
                                        jid.getJid());
                            }
                        }
                    } catch (Exception e) {
                        // values that are not valid ids are skipped
                    }
                    break;
                case "status":
                    data.putString(ChatMessageValue.Status.name(), entry.getValue().toString());
                    break;
            }
        }
        return data;
    }

    /**
     * Values are read from the record's current getters, not from the change set entry. Only the
     * keys decide which entries appear.
     */
    private Bundle buildMediaBundle(MediaItemRecord mediaItem) {
        Set<Map.Entry<String, Object>> changeSet = mediaItem.getChangeSet();
        Bundle data = new Bundle();
        for (Map.Entry<String, Object> entry : changeSet) {
            switch (entry.getKey()) {
                case "embeddedFile":
                    // One change to embeddedFile produces three entries. When the file element is
                    // null, all three are put as explicit nulls, so receivers still see the keys.
                    MessageElementFactory.EmbeddedFileElement embeddedFile = mediaItem.getEmbeddedFile();
                    if (embeddedFile != null) {
                        data.putString(ChatMessageValue.MediaFileURL.name(), embeddedFile.getUrl());
                        data.putString(ChatMessageValue.MediaFileDuration.name(),
                                String.valueOf(embeddedFile.getDuration()));
                        data.putString(ChatMessageValue.MediaFileSize.name(),
                                String.valueOf(embeddedFile.getSize()));
                    } else {
                        data.putString(ChatMessageValue.MediaFileURL.name(), null);
                        data.putString(ChatMessageValue.MediaFileDuration.name(), null);
                        data.putString(ChatMessageValue.MediaFileSize.name(), null);
                    }
                    break;
                case "ephemearlTtl":
                    data.putString(ChatMessageValue.EphemeralTTL.name(),
                            String.valueOf(mediaItem.getEphemeralTtl()));
                    break;
                case "thumbnail":
                    data.putString(ChatMessageValue.MediaThumbnailPath.name(),
                            mediaItem.getThumbnail());
                    break;
                case "fileLocalPath":
                    data.putString(ChatMessageValue.MediaFileLocalPath.name(),
                            mediaItem.getFileLocalPath());
                    break;
            }
        }
        return data;
    }

    /**
     * Numbers are converted with String.valueOf. The error code is read from the record's current
     * error object.
     */
    private Bundle buildSmsBundle(DBSmsMessage smsMessage) {
        Set<Map.Entry<String, Object>> changeSet = smsMessage.getChangeSet();
        Bundle data = new Bundle();
        for (Map.Entry<String, Object> entry : changeSet) {
            switch (entry.getKey()) {
                case "smsCost":
                    data.putString(ChatMessageValue.SMSCost.name(), String.valueOf(smsMessage.getSmsCost()));
                    break;
                case "smsCount":
                    data.putString(ChatMessageValue.SMSCount.name(), String.valueOf(smsMessage.getSmsCount()));
                    break;
                case "smsSuccessCount":
                    data.putString(ChatMessageValue.SMSSentCount.name(), String.valueOf(smsMessage.getSmsSuccessCount()));
                    break;
                case "smsErrorCode":
                    data.putString(ChatMessageValue.SMSErrorCode.name(), String.valueOf(smsMessage.getError().mErrorCode));
                    break;
            }
        }
        return data;
    }

    /**
     * Builds the same message type that getMessage would produce, then fills in the sender and
     * recipient JIDs from participant rows. A negative id skips that lookup and leaves the JID
     * unset. The cast holds because every branch of toChatMessage builds ChatMessageImpl or a
     * subclass, and the input here is never null.
     */
    private IM800ChatMessage buildChatMessage(ChatMessageRecord record) {
        DBChatMessage chatMessage = new DBChatMessage();
        chatMessage.setMessage(record);
        // A single context serves the media item lookup and both participant lookups.
        ObjectContext context = new ObjectContext();
        // Only media types get their media item attached. For other types it stays unset on the
        // wrapper.
        if (record.getContentType().isMediaType()) {
            MediaItemRecord mediaItem = DatabaseObjectFactory.MediaItemDao.findMediaItem(record.getMessageId(), context);
            chatMessage.setMediaItem(mediaItem);
        }
        ChatMessageImpl message = (ChatMessageImpl) toChatMessage(chatMessage);
        long senderId = record.getSenderId();
        if (senderId >= 0) {
            DBChatParticipant sender = context.findById(DBChatParticipant.table, senderId);
            if (sender != null) {
                message.setSenderJid(sender.getJid());
            }
        }
        long recipientId = record.getRecipientId();
        if (recipientId >= 0) {
            DBChatParticipant recipient = context.findById(DBChatParticipant.table, recipientId);
            if (recipient != null) {
                message.setRecipientJid(recipient.getJid());
            }
        }
        return message;
    }

    // Forwards transfer updates to the caller's callback and keeps itself registered under the transfer id.
    private class UploadListener implements FileTransferListener {

        /**
         * This may be null until setListener runs. cancelFileTransfer can swap it while a transfer
         * is running, and the object's monitor keeps the swap apart from the synchronized
         * callbacks.
         */
        private com.m800.sdk.common.StatusCallback listener;
        /**
         * Holds the total reported by onTransferNamedProgress, so onTransferProgress can report
         * transferred against it. For example, a total of 2048 followed by progress 512 gives
         * onProgress(512, 2048). It is 0 until a named progress event arrives.
         */
        private long progress;
        /**
         * Kept so the failure callbacks can remove the same entry that onTransferRegistered added.
         */
        private String uploadId;

        private synchronized void setListener(com.m800.sdk.common.StatusCallback listener) {
            this.listener = listener;
        }

        /**
         * A blank upload id leaves the listener out of uploadListeners, so cancelFileTransfer
         * cannot reach that transfer. The message id is not used.
         */
        @Override
        public void onTransferRegistered(String messageId, String uploadId) {
            if (!TextUtils.isEmpty(uploadId)) {
                uploadListeners.put(uploadId, this);
                this.uploadId = uploadId;
            }
        }

        @Override
        public synchronized void onTransferNamedProgress(String intermediateToken, long total) {
            if (listener != null) {
                listener.onNamedProgress(intermediateToken, total);
            }
            progress = total;
        }

        @Override
        public synchronized void onTransferProgress(long transferred) {
            if (listener != null) {
                listener.onProgress(transferred, progress);
            }
        }

        /**
         * The registration is dropped before the callback runs. additionalInfo is not forwarded to
         * the callback.
         */
        @Override
        public synchronized void onTransferFailedWithReason(int statusCode, String reason, String token, Map<String, String> additionalInfo) {
            if (!TextUtils.isEmpty(uploadId)) {
                uploadListeners.remove(uploadId);
            }
            if (listener != null) {
                listener.onFailureWithReason(statusCode, reason, token);
            }
        }

        /**
         * This matches the reasoned failure path, reporting only the status code and token.
         */
        @Override
        public synchronized void onTransferFailed(int statusCode, String intermediateToken) {
            if (!TextUtils.isEmpty(uploadId)) {
                uploadListeners.remove(uploadId);
            }
            if (listener != null) {
                listener.onFailure(statusCode, intermediateToken);
            }
        }
    }

    /**
     * A blank id throws. Otherwise the value is whatever ChatMessageRecord.markAsRead returns for
     * the room.
     */
    @Override
    public int getRoomMessageCount(String roomID) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID is null or empty!");
        }
        return ChatMessageRecord.markAsRead(roomID);
    }

    /**
     * A blank id throws. Otherwise the call sends a displayed receipt for the room through the
     * chat room class.
     */
    @Override
    public void clearRoomHistory(String roomID) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("roomID is null or empty!");
        }
        ElvavoChatRoom.sendDisplayedReceiptById(roomID);
    }

    /**
     * No validation is done here. A null or empty id is passed straight to setCurrentRoomId.
     */
    @Override
    public void markRoomRead(String roomID) {
        ElvavoChatRoom.setCurrentRoomId(roomID);
    }

    /**
     * A blank id throws. Otherwise the result of ElvavoChatRoom.removeMessage for the room id is
     * returned.
     */
    @Override
    public int getRoomUnreadCount(String roomID) {
        if (TextUtils.isEmpty(roomID)) {
            throw new IllegalArgumentException("messageID is null or empty!");
        }
        return ElvavoChatRoom.removeMessage(roomID);
    }
}
