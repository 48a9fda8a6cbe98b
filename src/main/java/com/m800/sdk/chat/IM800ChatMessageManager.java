/*
 * Declares the chat message API. It gives message counts overall and per room, one send method per
 * content kind that returns a chat room error value, lookup and listing of messages, room muting,
 * read marking, history clearing, deletion, thumbnails and cancelling of file transfers.
 * MessageListener receives new and updated messages and room events as Bundles. ChatStateListener
 * reports Composing or StopComposing for a sender in a room.
 */
package com.m800.sdk.chat;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.m800.sdk.common.StatusCallback;

import java.io.File;
import java.util.List;

public interface IM800ChatMessageManager {
    public interface ChatStateListener {
        void onChatStateChanged(String senderId, String roomId, ChatState chatState);
    }

    public interface MessageListener {
        void onMessageReceived(IM800ChatMessage message);
        void onMessageUpdated(IM800ChatMessage message);
        void onRoomEvent(String roomId, Bundle eventData);
    }

    public int getMessageCount();
    public int getRoomMessageCount(String roomId);
    public int getUnreadCount();
    public int getRoomUnreadCount(String roomId);
    public int getRoomPendingCount(String roomId);
    public M800ChatRoomError sendTextMessage(String roomId, String body, M800MessageLocation location);
    /**
     * The audio, video and file sends also take a StatusCallback for the file transfer; the text,
     * image and location sends do not.
     */
    public M800ChatRoomError sendAudioMessage(String roomId, File audioFile, float duration, M800MessageLocation location, StatusCallback fileTransferAgentCallback);
    public M800ChatRoomError sendImageMessage(String roomId, Bitmap image, int compressFormat, M800MessageLocation location);
    public M800ChatRoomError sendLocationMessage(String roomId, M800MessageLocation location);
    public M800ChatRoomError sendVideoMessage(String roomId, File videoFile, float duration, Bitmap videoThumbnail, M800MessageLocation location, StatusCallback fileTransferAgentCallback);
    public M800ChatRoomError sendFileMessage(String roomId, File file, Bitmap fileThumbnail, M800MessageLocation location, StatusCallback fileTransferAgentCallback);
    public IM800ChatMessage getMessage(String messageID);
    public IM800ChatMessage getMessageById(String messageId);
    public List<IM800ChatMessage> getMessages(String roomId, int count, boolean isUnreadOnly);
    public boolean setRoomMuted(String roomID, int muteTime);
    /**
     * addRoomMessageListener ties a listener to one room id, while addMessageListener takes no
     * room. removeMessageListener is the only removal method shown for either.
     */
    public void addRoomMessageListener(String roomID, MessageListener listener);
    public void addMessageListener(MessageListener listener);
    public void removeMessageListener(MessageListener listener);
    public void markRoomRead(String roomId);
    public void clearRoomHistory(String roomId);
    public boolean deleteMessage(String messageId);
    public boolean cancelFileTransfer(String messageID, StatusCallback callback);
    public byte[] getThumbnail(String messageId);
    public enum ChatState {
        Composing,
        StopComposing
    }
}
