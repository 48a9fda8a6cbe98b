package com.m800.sdk.chat.custom;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * Manager class operate {@link IM800CustomChatRoom}.
 * <p/>
 * This interface contains methods that create creating, modify, and remove a custom chat room.
 * <p/>
 * Callback invoked from this interface will be called in the UI thread.
 *
 */
public interface IM800CustomChatRoomManager {

    /**
     * Create a new chat room to M800 Chat system.
     * In most case this method will return a null instance due to creating chat room
     * will happen in async way, don't immediately use the instance. The returned instance
     * normally is a placeholder, and it will be updated once the creation is fully done.
     *
     * You can add a {@link com.m800.sdk.chat.custom.IM800CustomChatRoomListener} to
     * get created callback.
     *
     * @param Name The name of the chat room
     * @return The new instance of the chat room
     */
    IM800CustomChatRoom createChatRoom(String Name);

    /**
     * Delete a custom chat room from M800 Chat system.
     *
     * You can add a {@link com.m800.sdk.chat.custom.IM800CustomChatRoomListener} to
     * get removed callback.
     *
     * @param chatRoomID  ID of the chat room
     * @return True if succeed
     */
    boolean deleteChatRoom(String chatRoomID);

    /**
     * Get a chat room instance by its Id.
     *
     * @param chatRoomId The Id of target chat room.
     * @return The instance of target chat room.
     * @see com.m800.sdk.chat.IM800ChatRoom#getId()
     */
    IM800CustomChatRoom getChatRoomById(String chatRoomId);

    /**
     * Get all chat room of the current user.
     * @return Chat room list.
     */
    @NonNull List<IM800CustomChatRoom> getChatRooms();

    /**
     * Add a {@link com.m800.sdk.chat.custom.IM800CustomChatRoomListener} to receive
     * events from this chat room.
     *
     * @param listener The listener to be added
     */
    void addChatRoomListener(IM800CustomChatRoomListener listener);

    /**
     * Add a {@link com.m800.sdk.chat.custom.IM800CustomChatRoomListener} to receive
     * events from the specified chat room.
     *
     * @param chatRoomId Id of the target chat room
     * @param listener The listener to be added
     */
    void addChatRoomListener(String chatRoomId, IM800CustomChatRoomListener listener);

    /**
     * Remove the specified listener on this chat room.
     *
     * @param listener The listener to be removed
     */
    void removeChatRoomListener(IM800CustomChatRoomListener listener);

    /**
     * Get all participants of the chat room.
     * @param chatRoomId Id of the target chat room.
     * @return Participant list.
     */
    @NonNull List<IM800CustomChatRoomParticipant> getParticipants(String chatRoomId);

}
