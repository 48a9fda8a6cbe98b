package com.m800.sdk.contact;

import android.support.annotation.Nullable;

import com.m800.sdk.common.M800PacketError;

import java.util.List;

/**
 * User lookup, blocking and reporting; the server calls report through callbacks, while the local
 * lookup and block check return directly.
 */
public interface IM800FindUserManager {

    interface FindM800UserByPhoneNumberCallback {
        /**
         * @param jid the JID found for the phone number
         * @param userProfile the profile of the found user
         * @param hasPhoto whether user has profile picture
         */
        void complete(String jid, IM800UserProfile userProfile, boolean hasPhoto);
        /**
         * The error gets the phone number searched for, because complete only gets the JID that
         * was found.
         */
        void error(String phoneNumber, M800PacketError error, String errorMessage);
    }

    interface FindM800UserByJIDCallback {
        void complete(String jid, IM800UserProfile userProfile, boolean hasPhoto);
        void error(String jid, M800PacketError error, String errorMessage);
    }

    /**
     * The first argument of both methods is the PIN that was searched for.
     */
    interface FindM800UserByPinCallback {
        void complete(String pin, IM800UserProfile userProfile, boolean hasPhoto);
        void error(String pin, M800PacketError error, String errorMessage);
    }

    /**
     * Shared by the recommendation and location searches, so both deliver a list of profiles.
     */
    interface FindM800UsersCallback {
        void complete(List<IM800UserProfile> m800UserProfiles);
        void error(M800PacketError error, String errorMessage);
    }

    /**
     * Used by both blockM800User and unblockM800User, so the blocked flag is what tells the two
     * results apart.
     */
    interface BlockM800UserCallback {
        void success(String jid, boolean blocked);
        void error(String jid, M800PacketError error, String errorMessage);
    }

    interface RemoveRecommendationCallback {
        void success(String jid);
        void error(String jid, M800PacketError error, String errorMessage);
    }

    interface ReportM800UserCallback {
        void success(String jid);
        void error(String phoneNumber, M800PacketError error, String errorMessage);
    }

    /**
     * Find M800 profile by phone number
     */
    void findM800UserByPhoneNumberFromServer(String phoneNumber, FindM800UserByPhoneNumberCallback callback);

    /**
     * Find M800 profile by JID
     */
    void findM800UserByJIDFromServer(String jid, FindM800UserByJIDCallback callback);

    /**
     * Find M800 local profile by JID
     */
    IM800UserProfile findM800UserByJIDFromLocal(String jid);

    /**
     * Find M800 user by pin
     */
    void findM800UserByPin(String pin, FindM800UserByPinCallback callback);

    /**
     * Find M800 recommended users from the server.
     *
     * @param multiCountry whether we search for recommendations from user's country or all countries
     */
    void findM800UsersByRecommendation(FindM800UsersCallback callback, boolean multiCountry);

    /**
     * Find M800 users close to a specific location from the server
     */
    void findM800UsersByLocation(double latitude, double longitude, FindM800UsersCallback callback);

    /**
     * Block M800 user.
     */
    void blockM800User(String jid, BlockM800UserCallback callback);

    /**
     * Unblock M800 user.
     */
    void unblockM800User(String jid, BlockM800UserCallback callback);

    /**
     * Remove user from M800 recommendation list
     */
    void removeM800UserFromRecommendation(String jid, RemoveRecommendationCallback callback);

    /**
     * Report M800 user
     */
    void reportM800User(String jid, ReportM800UserCallback callback);

    /**
     * Report M800 user
     * @param message custom report message
     */
    void reportM800User(String jid, @Nullable String message, ReportM800UserCallback callback);

    /**
     * Check whether a user JID is blocked by current logged-in user.
     */
    boolean isM800UserBlocked(String jid);
}
