/*
 * Builds an IM800ChatMessage from a stored DBChatMessage. The constructor converts the record's
 * fields through ChatHelper and ChatRoomTypeMapper. Package-private setters let same-package code
 * adjust fields afterwards. applyExtras overwrites the timestamp, sender, recipient, status and
 * displayed flag from string values in a Bundle; the body, message id, content type and location
 * keep the values loaded from the record.
 */
package com.m800.sdk.chat.impl;

import android.os.Bundle;
import android.text.TextUtils;

import com.m800.sdk.IM800Message;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.IM800ChatRoom;
import com.m800.sdk.chat.M800MessageLocation;
import com.elvavo.ElvavoLog;
import com.elvavo.database.ChatMessageRecord;
import com.elvavo.database.DBChatMessage;

import java.util.Date;
import java.util.Set;

class ChatMessageImpl implements IM800ChatMessage{

    private static final String TAG = ChatMessageImpl.class.getSimpleName();

    private String messageId;
    private String packetId;
    private IM800ChatRoom.ChatRoomType chatRoomType;
    private Date timestamp;
    private Direction direction;
    private String senderJid;
    private String recipientJid;
    private String body;
    private Status status;
    private ContentType contentType;
    private M800MessageLocation location;
    private boolean displayed;

    /**
     * The record's room id is stored in packetId, which getRoomId returns. A coordinate of -1
     * marks a missing location, so location stays null unless both latitude and longitude differ
     * from -1.
     */
    ChatMessageImpl(DBChatMessage dbChatMessage){
        ChatMessageRecord record = dbChatMessage.getMessage();
        setMessageId(record.getMessageId());
        setPacketId(record.getRoomId());
        setChatRoomType(ChatRoomTypeMapper.toChatRoomType(dbChatMessage.getChatType()));
        // If the record yields -1, the timestamp becomes a Date one millisecond before the epoch.
        setTimestamp(new Date(record.getDateOr(-1)));
        setDirection(ChatHelper.toMessageDirection(record.getDirection()));
        setSenderJid(dbChatMessage.getSenderJid());
        setRecipientJid(dbChatMessage.getRecipientJid());
        this.body = record.getContent();
        setStatus(ChatHelper.toMessageStatus(record.getStatus()));
        setContentType(ChatHelper.resolveContentType(record));
        setDisplayed(record.isRecipientRead());

        double latitude = record.getLatitude();
        double longitude = record.getLongitude();
        if (latitude != -1 && longitude != -1) {
            setLocation(new M800MessageLocation(latitude, longitude));
        }
    }

    void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    void setPacketId(String packetId) {
        this.packetId = packetId;
    }

    void setChatRoomType(IM800ChatRoom.ChatRoomType chatRoomType) {
        this.chatRoomType = chatRoomType;
    }

    void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    void setDirection(Direction direction) {
        this.direction = direction;
    }

    void setSenderJid(String senderJid) {
        this.senderJid = senderJid;
    }

    void setRecipientJid(String recipientJid) {
        this.recipientJid = recipientJid;
    }

    void setStatus(Status status) {
        this.status = status;
    }

    void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    void setLocation(M800MessageLocation location) {
        this.location = location;
    }

    void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }

    @Override
    public String getMessageId() {
        return messageId;
    }

    @Override
    public String getSenderId() {
        return senderJid;
    }

    @Override
    public String getRoomId() {
        return packetId;
    }

    @Override
    public Date getDate() {
        return timestamp;
    }

    @Override
    public Direction getDirection() {
        return direction;
    }

    @Override
    public String getBody() {
        return body;
    }

    public String getRecipientJid() {return recipientJid; }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public ContentType getContentType() {
        return contentType;
    }

    @Override
    public M800MessageLocation getLocation() {
        return location;
    }

    /**
     * Keys are matched to ChatMessageValue constants by exact name, and unknown keys are skipped.
     * Each value is read as a string. A value that fails to parse is logged and skipped without
     * stopping the remaining keys. extras must be non-null.
     */
    @Override
    public void applyExtras(Bundle extras) {
        Set<String> keys = extras.keySet();
        for (String key: keys) {
            ChatMessageValue chatMessageValue;
            try {
                chatMessageValue = ChatMessageValue.valueOf(key);
            } catch (IllegalArgumentException exception) {
                continue;
            }
            if (chatMessageValue != null) {
                try {
                    String value = extras.getString(key);
                    switch (chatMessageValue) {
                        case Date:
                            // Date values are epoch milliseconds in a decimal string, so "1000"
                            // becomes one second after the epoch and a non-numeric value is logged
                            // and ignored.
                            setTimestamp(new Date(Long.parseLong(value)));
                            break;
                        case SenderJID:
                            setSenderJid(value);
                            break;
                        case RecipientJID:
                            setRecipientJid(value);
                            break;
                        case Status:
                            // The value must be a MessageStatus constant name, not a Status name;
                            // it is then converted through toMessageStatus, and an unknown name is
                            // logged and ignored.
                            setStatus(ChatHelper.toMessageStatus(IM800Message.MessageStatus.valueOf(value)));
                            break;
                        case IsDisplayed:
                            // Only the exact string "1" marks the message displayed; any other
                            // value, including null, clears the flag.
                            setDisplayed(TextUtils.equals(value, "1"));
                            break;
                    }
                } catch (Exception e) {
                    ElvavoLog.errorWithThrowable(TAG, "Failed to update data", e);
                }
            }
        }
    }
}
