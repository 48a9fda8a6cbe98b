package com.m800.sdk.chat.muc;

import com.m800.sdk.chat.M800ChatRoomError;

import java.io.File;
import java.util.List;

/**
 * Central point for working with multi-user chat rooms
 */
public interface MultiUserChatRoomManager extends IM800MultiUserChatRoomManager {

    /**
     * Create a room
     *
     * @param subject subject of the room
     * @param callback callback to handle response
     */
    void createRoom(final String subject, final RoomCreateCallback callback);

    /**
     * Get all rooms that the current user participants
     *
     * @return participant rooms
     */
    List<MultiUserChatRoom> getRooms();

    /**
     * Retrieve a list of current participant
     *
     * @param roomId roomId in query
     * @return a list of current participants
     */
    List<IM800MultiUserChatRoomParticipant> getParticipants(String roomId);

    /**
     * Retrieve a list of current admin
     *
     * @param roomId roomId in query
     * @return a list of current admin
     */
    List<IM800MultiUserChatRoomParticipant> getAdmins(String roomId);

    /**
     * Is current user a member of the room
     *
     * @param roomId roomId in query
     * @return boolean
     */
    boolean isMember(String roomId);

    /**
     * Is the room locked
     *
     * @param roomId roomId in query
     * @return boolean
     */
    boolean isLocked(String roomId);

    /**
     * Is the room open
     *
     * @param roomId roomId in query
     * @return boolean
     */
    boolean isOpen(String roomId);

    /**
     * Retrieve the specific room instance by a given roomId
     *
     * @param roomId roomId in query
     * @return room instance
     */
    MultiUserChatRoom getRoom(String roomId);

    /**
     * Retrieve a cached local file of the room
     *
     * @param roomId room id
     * @param isThumbnail Should thumbnail or avatar be retrieved
     * @return a cached file
     */
    File getCachedFile(String roomId, boolean isThumbnail);

    /**
     * Get a specific participant from room roster
     *
     * @param roomId the room
     * @param userId ID of the participant
     * @return room participant
     */
    IM800MultiUserChatRoomParticipant getParticipant(String roomId, String userId);

    /**
     * Add a global room manger listener
     *
     * @param listener listener
     */
    void addListener(MultiUserChatRoomListener listener);

    /**
     * Add a specific room listener
     *
     * @param listener listener
     */
    void addRoomListener(String roomId, MultiUserChatRoomListener listener);

    /**
     * Remove a manager listener
     *
     * @param listener listener
     */
    void removeListener(MultiUserChatRoomListener listener);

    /**
     * Set the room to be locked or not
     *
     * @param roomId the room
     * @param lock whether to lock or not
     * @param callback a callback for handling response
     */
    void setRoomLocked(String roomId, boolean lock, RoomLockCallback callback);

    /**
     * Adds member(s) to the room
     *
     * @param roomId Room ID
     * @param memberJids member(s) to join
     * @param callback a callback for handling response
     */
    void addMembers(String roomId, final String[] memberJids, final RoomMembersDetailCallback callback);

    /**
     * Removes member(s) from the room
     *
     * @param roomId Room ID
     * @param memberJids member(s) to remove
     * @param callback a callback for handling response
     */
    void removeMembers(String roomId, final String[] memberJids, final RoomMembersCallback callback);

    /**
     * Leave room
     *
     * @param roomId Room ID
     * @param userId the user to leave
     * @param callback callback to handle response
     */
    void leaveRoom(String roomId, final String userId, final RoomLeaveCallback callback);

    /**
     * Join room
     *
     * @param roomId Room ID
     * @param userId the user to join
     * @param callback callback to handle response
     */
    void joinRoom(String roomId, final String userId, final RoomJoinCallback callback);

    /**
     * Rename current room
     *
     * @param roomId Room ID
     * @param subject new name
     * @param callback callback to handle response
     */
    void changeSubject(String roomId, final String subject, final RoomOperationCallback callback);

    /**
     * Invite a member to the room
     *
     * @param roomId Room ID
     * @param memberJid User ID to invite
     * @param callback a callback for handling response
     */
    void inviteMember(String roomId, final String memberJid, final RoomInviteCallback callback);

    /**
     * Callback for room lock
     */
    interface RoomLockCallback {

        /**
         * Room is successfully locked
         *
         * @param roomId Room ID
         * @param locked whether room is locked
         */
        void onSuccess(String roomId, boolean locked);

        /**
         * Failed to lock the room
         *
         * @param roomId Room ID
         * @param reason reason code
         * @param message reason string
         */
        void onFailure(String roomId, M800ChatRoomError reason, String message);
    }

    /**
     * Callback for creating room
     */
    interface RoomCreateCallback {

        /**
         * Room is successfully created
         *
         * @param roomId Room ID
         */
        void onSuccess(String roomId);

        /**
         * Failed to create the room
         *
         * @param roomId Room ID
         * @param reason reason code
         * @param message reason string
         */
        void onFailure(String roomId, M800ChatRoomError reason, String message);
    }

    /**
     * Callback for room invite
     */
    interface RoomInviteCallback {

        /**
         * Room is successfully invited
         *
         * @param roomId Room ID
         * @param userId invitee
         */
        void onSuccess(String roomId, String userId);

        /**
         * Failed to invite the room
         *
         * @param roomId Room ID
         * @param userId invitee
         * @param reason reason code
         * @param message reason string
         */
        void onFailure(String roomId, String userId, M800ChatRoomError reason, String message);
    }

    /**
     * Callback for room join request
     */
    interface RoomJoinCallback {

        /**
         * Room is successfully joined room
         *
         * @param roomId Room ID
         * @param userId User ID
         */
        void onSuccess(String roomId, String userId);

        /**
         * Failed to join the room
         *
         * @param roomId Room ID
         * @param userId User ID
         * @param reason reason code
         * @param message reason string
         */
        void onFailure(String roomId, String userId, M800ChatRoomError reason, String message);
    }

    /**
     * Callback for changing the room subject
     */
    interface RoomOperationCallback {

        /**
         * Room is successfully changed subject
         *
         * @param roomId Room ID
         * @param subject new subject
         */
        void onSuccess(String roomId, String subject);

        /**
         * Failed to change subject
         *
         * @param roomId Room ID
         * @param subject subject
         * @param reason reason code
         * @param message reason string
         */
        void onFailure(String roomId, String subject, M800ChatRoomError reason, String message);
    }

    /**
     * Callback for leaving room
     */
    interface RoomLeaveCallback {

        /**
         * Room is successfully left room
         *
         * @param roomId Room ID
         * @param userId User ID
         */
        void onSuccess(String roomId, String userId);

        /**
         * Failed to leave the room
         *
         * @param roomId Room ID
         * @param memberId User ID
         * @param reason reason code
         * @param message reason string
         */
        void onFailure(String roomId, String memberId, M800ChatRoomError reason, String message);
    }

    /**
     * Callback for removing members in a room
     */
    interface RoomMembersCallback {

        /**
         * Operation is successful
         *
         * @param roomId Room ID
         * @param memberJids user IDs
         */
        void onSuccess(String roomId, String[] memberJids);

        /**
         * Failed to execute the operation
         *
         * @param roomId Room ID
         * @param memberJids User ID(s)
         * @param reason reason code
         * @param message reason string
         */
        void onFailure(String roomId, String[] memberJids, M800ChatRoomError reason, String message);
    }

    /**
     * Callback for adding members in a room
     */
    interface RoomMembersDetailCallback {

        /**
         * Operation is successful
         *
         * @param roomId Room ID
         * @param message successful message
         * @param memberJids user IDs
         */
        void onSuccess(String roomId, String message, String[] memberJids);

        /**
         * Failed to execute the operation
         *
         * @param roomId Room ID
         * @param memberJids User ID(s)
         * @param reason reason code
         * @param message reason string
         */
        void onFailure(String roomId, String[] memberJids, M800ChatRoomError reason, String message);
    }
}
