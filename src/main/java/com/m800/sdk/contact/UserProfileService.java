package com.m800.sdk.contact;

import com.m800.sdk.common.M800PacketError;

import java.util.List;

/**
 * Defines a common service API to retrieve and refresh user profiles.
 *
 */
public interface UserProfileService extends IM800FindUserManager {

    /**
     * Callback definition when the status of block/unblock user is changed.
     */
    interface BlockCallback {

        /**
         * Invoked when the block/unblock operation is successful.
         *
         * @param JID The JID of the user being blocked/unblocked.
         * @param profile The profile of the user being blocked/unblocked.
         * @param isBlocked The result of the block status.
         */
        void onResult(String JID, IM800UserProfile profile, boolean isBlocked);

        /**
         * Invoked when an error occurs.
         *
         * @param JID The JID of the user that has an error.
         * @param error The reason for the error.
         * @param errorString The message of the error.
         */
        void onFailure(String JID, M800PacketError error, String errorString);
    }

    /**
     * Callback definition when the profile of the user is updated.
     */
    interface UpdateCallback {

        /**
         * Invoked when the profile update operation is successful.
         *
         * @param JID The JID of the user being updated.
         * @param profile The updated profile of the user.
         * @param isSuccessful <code>true</code> if the operation is successful, <code>false</code> otherwise.
         */
        void onResult(String JID, IM800UserProfile profile, boolean isSuccessful);

        /**
         * Invoked when an error occurs.
         *
         * @param JID The JID of the user that has an error.
         * @param error The reason for the error.
         * @param errorString The message of the error.
         */
        void onFailure(String JID, M800PacketError error, String errorString);
    }

    /**
     * Callback definition when the profile of the user is queried or fetched.
     */
    interface FetchCallback {

        /**
         * Invoked when the query or fetch operation is successful.
         *
         * @param JID The JID of the user being queried.
         * @param profile The fetched profile.
         * @param isSuccessful <code>true</code> if the operation is successful, <code>false</code> otherwise.
         */
        void onResult(String JID, IM800UserProfile profile, boolean isSuccessful);

        /**
         * Invoked when an error occurs.
         *
         * @param JID The JID of the user that has an error.
         * @param error The reason for the error.
         * @param errorString The message of the error.
         */
        void onFailure(String JID, M800PacketError error, String errorString);
    }

    /**
     * Callback definition when the profile list is queried or fetched.
     */
    interface ProfileListCallback {

        /**
         * Invoked when the query or fetch operation is successful.
         *
         * @param profiles The list of fetched profiles.
         */
        void onProfilesLoaded(List<IM800UserProfile> profiles);

        /**
         * Invoked when an error occurs.
         *
         * @param error The reason for the error.
         * @param errorString The message of the error.
         */
        void onError(M800PacketError error, String errorString);
    }

    /**
     * Retrieves the profile of the given JID in the cache of the service.
     *
     * @param JID The JID of the user to retrieve profile.
     * @return The user profile of the given JID if exists. Otherwise, <code>null</code>.
     */
    IM800UserProfile getProfile(String JID);

    /**
     * Fetch the profile list of the M800 users.
     *
     * @param callback The callback for returning the operation result.
     * @param autoAcceptUser The auto-accept flag for the fetch.
     */
    void fetchProfiles(ProfileListCallback callback, boolean autoAcceptUser);

    /**
     * Fetch the profile of the given JID.
     *
     * @param JID The JID of the user to fetch profile.
     * @param callback The callback for returning the operation result.
     */
    void updateProfile(String JID, UpdateCallback callback);

    /**
     * Queries the profile of the given JID.
     *
     * @param JID The JID of the user to query profile.
     * @param callback The callback for returning the operation result.
     */
    void queryBlockStatus(String JID, FetchCallback callback);

    /**
     * Blocks or unblocks a user based on the given JID.
     *
     * @param JID The JID of the user to be blocked/unblocked.
     * @param callback The callback for returning the operation result.
     */
    void changeBlockStatus(String JID, BlockCallback callback);
}
