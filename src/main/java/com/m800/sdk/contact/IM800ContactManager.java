package com.m800.sdk.contact;

import com.m800.sdk.common.M800PacketError;

import java.util.List;

/**
 * Provides common methods for interacting with the contact service.
 */
public interface IM800ContactManager {

    /**
     * Failure causes passed to RequestListener.onError.
     */
    enum Error {
        RequestTooFrequent,
        OtherTaskRunning,
        NoConnection,
        NoResponse,
        QueryRosterFailed,
        /**
         * Marked deprecated, so callers that still switch on it compile but get a warning.
         */
        @Deprecated
        RosterFailed,
        Unknown
    }

    /**
     * Presence state reported for each JID through PresenceListener.onPresenceChanged.
     */
    enum UserPresence {
        Online,
        Offline,
        Hidden
    }

    /**
     * Callbacks for contact request events, registered through setRequestListener and removed
     * through removeRequestListener.
     */
    interface RequestListener {

        /**
         * Called with a request received from another user.
         */
        void onRequestReceived(M800AddContactRequest request);

        /**
         * Reports whether the request to or from the given JID succeeded; direction tells which
         * side sent it.
         */
        void onRequestResult(String jid, M800AddContactRequest.Direction direction, boolean succeeded);

        void onError(Error error);

        /**
         * Called when the cached roster has changed, so contact lists read earlier may be out of
         * date.
         */
        void onRosterUpdated();

        /**
         * Reports the current automatic acceptance setting after it changes, as set through
         * setAutoAcceptRequests.
         */
        void onAutoAcceptChanged(boolean autoAccept);
    }

    interface PresenceListener {

        /**
         * Called with the JID whose presence changed and its new state.
         */
        void onPresenceChanged(String JID, UserPresence presence);
    }

    /**
     * Set the callback handler which handles the lifecycle events of contact management
     * such as incoming contact request, acceptance/rejection of contact request, etc.
     *
     * @param listener The callback handler listening to the lifecycle events.
     */
    void setRequestListener(RequestListener listener);

    /**
     * Removes a callback handler that was set previously.
     *
     * @param listener The callback handler you want to remove.
     */
    void removeRequestListener(RequestListener listener);

    /**
     * When set to enabled, contact requests are automatically accepted.
     *
     * @param isEnabled The flag indicating if automatic acceptance is enabled.
     */
    void setAutoAcceptRequests(boolean isEnabled);

    /**
     * Retrieves IM800Contact using the given JID
     *
     * @param JID JID to be queried
     * @return IM800Contact that is searched using the given JID
     */
    IM800Contact getContact(String JID);

    /**
     * Retrieves IM800Contact using the given Phone Number
     *
     * @param phoneNumber Phone Number to be queried
     * @return IM800Contact that is searched using the given Phone Number
     */
    IM800Contact getContactByPhoneNumber(String phoneNumber);

    /**
     * Returns the list of all contacts saved in the roster cache.
     *
     * @return the list of all contacts saved in the roster cache
     */
    List<IM800Contact> getContacts();

    /**
     * Returns the list of all contacts saved in your device.
     *
     * @return the list of all contacts saved in your device
     */
    List<IM800NativeContact> getNativeContacts();

    /**
     * Returns add contact requests of the given direction, which exists in the
     * request list cache.
     *
     * @param direction The direction of requests
     * @return the list of contact requests
     */
    List<M800AddContactRequest> getContactRequests(M800AddContactRequest.Direction direction);

    /**
     * Sets the sync interval to query contacts/requests from server.
     *
     * @param timeInMilliseconds The sync interval in milliseconds
     */
    void setSyncInterval(long timeInMilliseconds);

    /**
     * Counts the number of contact requests with given direction
     *
     * @param direction The direction of requests
     */
    int countContactRequests(M800AddContactRequest.Direction direction);

    /**
     * Looks up one cached request by JID and direction, because the same JID can appear as both an
     * incoming and an outgoing request.
     */
    M800AddContactRequest getContactRequest(String JID, M800AddContactRequest.Direction direction);

    /**
     * Invites the user with the given phone number to connect.
     *
     * @param phoneNumber The phone number of user you want to invite.
     * @return If success, returns <code>NULL</code>. Otherwise, returns the cause of error.
     */
    M800PacketError inviteContact(String phoneNumber);

    /**
     * Adds a contact.
     *
     * @param request The M800AddContactRequest that describes the user.
     * @return If success, returns <code>NULL</code>. Otherwise, returns the cause of error.
     */
    M800PacketError addContactRequest(M800AddContactRequest request);

    /**
     * Blocks a contact.
     *
     * @param JID The JID of user you want to block.
     * @return If success, returns <code>NULL</code>. Otherwise, returns the cause of error.
     */
    M800PacketError blockContact(String JID);

    /**
     * Unblocks a contact.
     *
     * @param JID The JID of user you want to unblock.
     * @return If success, returns <code>NULL</code>. Otherwise, returns the cause of error.
     */
    M800PacketError unblockContact(String JID);

    /**
     * Deletes a contact from your contact list.
     *
     * @param JID the JID of the user you want to remove
     * @return <code>NULL</code> if success, or error code
     */
    M800PacketError deleteContact(String JID);
}
