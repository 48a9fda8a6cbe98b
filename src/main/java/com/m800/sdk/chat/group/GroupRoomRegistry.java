package com.m800.sdk.chat.group;

import com.m800.sdk.chat.M800ChatRoomError;

import java.util.List;

/**
 * Registry of group rooms, with listeners for join, leave and time changes.
 */
public interface GroupRoomRegistry
{
    void addListener(GroupRoomListener listener);

    List<GroupRoom> getAllRooms();

    void removeListener(GroupRoomListener listener);

    GroupRoom getRoom(String roomId);
    
    List<GroupMember> getParticipants(String roomId);

    /**
     * GroupRoomCallback to get the result of {@link #loadRoom}.
     */
    public interface GroupRoomCallback {

        /**
         * On success callback with requestId and roomId.
         * @param requestId The request id.
         * @param roomId The room id.
         */
        void onSuccess(String requestId, String roomId);

        /**
         * On failure callback when the request is failed.
         * @param requestId The request id.
         * @param error The error type.
         * @param description The error description.
         */
        void onFailure(String requestId, M800ChatRoomError error, String description);
    }
    
    /**
     * The result is reported through onSuccess or onFailure of callback, and both carry a request
     * id.
     */
    void loadRoom(String roomId,
            GroupRoomCallback callback);
}
