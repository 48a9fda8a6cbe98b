package com.m800.sdk.chat.muc;

import android.graphics.Bitmap;

import com.m800.sdk.chat.M800ChatRoomError;

import java.io.File;
import java.util.List;

/**
 * Manager interface allows you to access and manage {@link com.m800.sdk.chat.muc.MultiUserChatRoom}
 * <p/>
 * This interface contains methods that for creating, modifying, and removing multi user chat rooms,
 * and a few convenient methods such as synchronizing data with server, checking sync status, and group
 * chat participant management.
 * <h3>Create Multi User Chat Room </h3>
 * <form>
 * <ol>
 * <li>{@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager#createChatRoom(String, String[], com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.CreateMultiUserChatRoomCallback)}</li>
 * <li>{@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.CreateMultiUserChatRoomCallback#complete(String, String, String[]) complete}</li>
 * <li>{@link com.m800.sdk.chat.muc.MultiUserChatRoomListener#onChatRoomCreated(MultiUserChatRoom, String) onChatRoomCreated}</li>
 * <li>{@link com.m800.sdk.chat.muc.MultiUserChatRoomListener#onLastUpdateTimeChanged(MultiUserChatRoom, java.util.Date) onLastUpdateTimeChanged}</li>
 * </ol>
 * </form>
 * <h3>Change Name/Icon/Theme</h3>
 * <form>
 * <ol>
 * <li>{@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager#changeChatRoomName(String, String, com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.ChangeChatRoomNameCallback)} </li>
 * <li>{@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.ChangeChatRoomNameCallback#complete(String, String)}</li>
 * <li>{@link com.m800.sdk.chat.muc.MultiUserChatRoomListener#onChatRoomNameChanged(java.util.Date, MultiUserChatRoom, String)}</li>
 * </ol>
 * <ol>
 * <li>{@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager#changeChatRoomIcon(String, android.graphics.Bitmap, com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.ChangeChatRoomIconCallback)}</li>
 * <li>{@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.ChangeChatRoomIconCallback#complete(String)}</li>
 * <li>{@link com.m800.sdk.chat.muc.MultiUserChatRoomListener#onChatRoomIconChanged(java.util.Date, MultiUserChatRoom)}</li>
 * </ol>
 * <ol>
 * <li>{@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager#changeChatRoomThemeId(String, String, com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.ChangeChatRoomThemeIdCallback)} </li>
 * <li>{@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.ChangeChatRoomThemeIdCallback#complete(String, String)}</li>
 * <li>{@link com.m800.sdk.chat.muc.MultiUserChatRoomListener#onChatRoomThemeIdChanged(java.util.Date, MultiUserChatRoom, String)}</li>
 * </ol>
 * </form>
 * <h3>Join/Leave Chat Room</h3>
 * <form>
 * <ol>
 * <li>{@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager#inviteMembers(String, String[], com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.InviteMembersCallback) inviteMembers}</li>
 * <li>{@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.InviteMembersCallback#complete(String, String[]) complete}</li>
 * <li>{@link com.m800.sdk.chat.muc.MultiUserChatRoomListener#onParticipantsAdded(java.util.Date, MultiUserChatRoom, com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant[], String) onParticipantsAdded}</li>
 * <li>{@link com.m800.sdk.chat.muc.MultiUserChatRoomListener#onLastUpdateTimeChanged(MultiUserChatRoom, java.util.Date) onLastUpdateTimeChanged}</li>
 * </ol>
 * <ol>
 * <li>{@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager#leaveRoom(String, com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.LeaveRoomCallback) leaveRoom} </li>
 * <li>{@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.LeaveRoomCallback#complete(String) complete}</li>
 * <li>{@link com.m800.sdk.chat.muc.MultiUserChatRoomListener#onParticipantsRemoved(java.util.Date, MultiUserChatRoom, com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant[], String) onParticipantsRemoved}</li>
 * </ol>
 * </form>
 * <h3>Modify properties/configurations of a chat room</h3>
 * <form>
 * <ol>
 * <li>{@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager#setSmartNotificationEnabled(String, boolean, com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.SetSmartNotificationCallback)} </li>
 * <li>{@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.SetSmartNotificationCallback#complete(String, boolean)} </li>
 * </ol>
 * <ol>
 * <li>{@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager#setMuteModeEnabled(String, boolean, com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.SetMuteModeCallback)} </li>
 * <li>{@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.SetMuteModeCallback#complete(String, boolean)}</li>
 * </ol>
 * </form>
 *<h3>Administrator Controls</h3>
 * <form>
 * <ol>
 * <li>{@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager#promoteMember(String, String, com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.PromoteMemberCallback)}</li>
 * <li>{@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.PromoteMemberCallback#complete(String, String)} </li>
 * <li>{@link com.m800.sdk.chat.muc.MultiUserChatRoomListener#onParticipantRoleChanged(java.util.Date, MultiUserChatRoom, String, RoomRole) onParticipantRoleChanged}</li>
 *</ol>
 * <ol>
 * <li>{@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager#demoteAdministrator(String, String, com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.DemoteAdministratorCallback)}</li>
 * <li>{@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.DemoteAdministratorCallback#complete(String, String)}</li>
 * <li>{@link com.m800.sdk.chat.muc.MultiUserChatRoomListener#onParticipantRoleChanged(java.util.Date, MultiUserChatRoom, String, RoomRole) onParticipantRoleChanged}</li>
 * </ol>
 * <ol>
 * <li>{@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager#kickMember(String, String, com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.KickMemberCallback)}</li>
 * <li>{@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.KickMemberCallback#complete(String, String)}</li>
 * <li>{@link com.m800.sdk.chat.muc.MultiUserChatRoomListener#onParticipantsRemoved(java.util.Date, MultiUserChatRoom, com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant[], String) onParticipantsRemoved}</li>
 * </ol>
 * </form>
 * <h3>Sync chatroom information between server</h3>
 * <form>
 * <ol>
 * <li>{@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager#syncData(String, com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.SyncMultiUserChatRoomCallback) syncData(chatRoomId)} </li>
 * <li>{@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager.SyncMultiUserChatRoomCallback#complete(String)}</li>
 * </ol>
 * <ol>
 * <li>{@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager#syncData(boolean) syncData(boolean)} </li>
 * <li>{@link com.m800.sdk.chat.muc.MultiUserChatRoomListener#onDataSyncCompleted(boolean)}</li>
 * </ol>
 * </form>
 * <p/>
 * Callback invoked from this interface will be called in the UI thread.
 *
 */
public interface IM800MultiUserChatRoomManager {

    /**
     * A callback used to call method when a {@link com.m800.sdk.chat.muc.MultiUserChatRoom} successfully created.
     */
    interface CreateMultiUserChatRoomCallback {

        /**
         * Callback method invoked when a {@link com.m800.sdk.chat.muc.MultiUserChatRoom} is successfully created.
         *
         * @param tempRoomId Temp Id of the new chat room
         * @param name       Name of the newly created chat room
         * @param userIds    The id of participants of this chat room
         */
        void complete(String tempRoomId, String name, String[] userIds);

        /**
         * Callback method invoked when the invitations are fail.
         *
         * @param name    Name of the newly created chat room
         * @param userIds ID users to be invited
         * @param error   Error code
         * @param reason  Reason
         */
        void error(String name, String[] userIds, M800ChatRoomError error, String reason);
    }

    /**
     * A callback used to call method when members are invited to a {@link com.m800.sdk.chat.muc.MultiUserChatRoom}.
     */
    interface InviteMembersCallback {

        /**
         * Callback method invoked when members are successfully invited.
         *
         * @param chatRoomId chatRoomId Id of the chat room
         * @param inviteUserIds    The id of participants of this chat room
         */
        void complete(String chatRoomId, String[] inviteUserIds);

        /**
         * Callback method invoked when the invitations are fail.
         *
         * @param chatRoomId    Id of the chat room
         * @param inviteUserIds ID users to be invited
         * @param error         Error code
         * @param reason        Reason
         */
        void error(String chatRoomId, String[] inviteUserIds, M800ChatRoomError error, String reason);
    }

    /**
     * A callback used to call method when a user kicked from the chat room
     */
    interface KickMemberCallback {

        /**
         * Callback method invoked when a user is successfully kicked
         *
         * @param chatRoomId chatRoomId Id of the {@link com.m800.sdk.chat.muc.MultiUserChatRoom}
         * @param userId     id of the user kicked
         */
        void complete(String chatRoomId, String userId);

        /**
         * Callback method invoked when kicking a user is failed.
         *
         * @param chatRoomId chatRoomId Id of the {@link com.m800.sdk.chat.muc.MultiUserChatRoom}
         * @param userId     id of the user to be kicked
         * @param error      Error code
         * @param reason     Reason
         */
        void error(String chatRoomId, String userId, M800ChatRoomError error, String reason);
    }

    /**
     * A callback used to call method when a user promoted
     */
    interface PromoteMemberCallback {

        /**
         * Callback method invoked when a user is successfully promoted.
         *
         * @param chatRoomId Id of the {@link com.m800.sdk.chat.muc.MultiUserChatRoom}
         * @param userId     id of the user promoted
         */
        void complete(String chatRoomId, String userId);

        /**
         * Callback method invoked when promoting a user is failed.
         *
         * @param chatRoomId Id of the {@link com.m800.sdk.chat.muc.MultiUserChatRoom}
         * @param userId     id of the user to be promoted
         * @param error      Error code
         * @param reason     Reason
         */
        void error(String chatRoomId, String userId, M800ChatRoomError error, String reason);
    }

    /**
     * A callback used to call method when a user demoted
     */
    interface DemoteAdministratorCallback {

        /**
         * Callback method invoked when a user is successfully demoted.
         *
         * @param chatRoomId Id of the {@link com.m800.sdk.chat.muc.MultiUserChatRoom}
         * @param userId     id of the user demoted
         */
        void complete(String chatRoomId, String userId);

        /**
         * Callback method invoked when demoting a user is failed.
         *
         * @param chatRoomId Id of the {@link com.m800.sdk.chat.muc.MultiUserChatRoom}
         * @param userId     id of the user to be demoted
         * @param error      Error code
         * @param reason     Reason
         */
        void error(String chatRoomId, String userId, M800ChatRoomError error, String reason);
    }

    /**
     * A callback used to call method when current user leave the chat room
     */
    interface LeaveRoomCallback {

        /**
         * Callback method invoked when current user has been successfully left the chat room
         *
         * @param chatRoomId Id of the {@link com.m800.sdk.chat.muc.MultiUserChatRoom}
         */
        void complete(String chatRoomId);

        /**
         * Callback method invoked when leaving chat room is failed.
         *
         * @param chatRoomId Id of the {@link com.m800.sdk.chat.muc.MultiUserChatRoom}
         * @param error      Error code
         * @param reason     Reason
         */
        void error(String chatRoomId, M800ChatRoomError error, String reason);
    }

    /**
     * A callback used to call method when data sync complete
     */
    interface SyncMultiUserChatRoomCallback {

        /**
         * Callback method invoked when data sync complete
         *
         * @param chatRoomId Id of the {@link com.m800.sdk.chat.muc.MultiUserChatRoom}
         */
        void complete(String chatRoomId);

        /**
         * Callback method invoked when data sync failed
         *
         * @param chatRoomId Id of the {@link com.m800.sdk.chat.muc.MultiUserChatRoom}
         * @param error      Error code
         * @param reason     Reason
         */
        void error(String chatRoomId, M800ChatRoomError error, String reason);
    }

    /**
     * A callback used to call method when {@link com.m800.sdk.chat.muc.MultiUserChatRoom}
     * chat room name changed
     */
    interface ChangeChatRoomNameCallback {

        /**
         * Callback method invoked when chat room name changed successfully.
         *
         * @param chatRoomId Id of the {@link com.m800.sdk.chat.muc.MultiUserChatRoom}
         * @param newName    The new name of the chat room
         */
        void complete(String chatRoomId, String newName);

        /**
         * Callback method invoked when chat room name changed failed.
         *
         * @param chatRoomId Id of the {@link com.m800.sdk.chat.muc.MultiUserChatRoom}
         * @param oldName    The old name of the chat room
         * @param error      Error code
         * @param reason     Reason
         */
        void error(String chatRoomId, String oldName, M800ChatRoomError error, String reason);
    }

    /**
     * A callback used to call method when {@link com.m800.sdk.chat.muc.MultiUserChatRoom}
     * chat room theme id changed
     */
    interface ChangeChatRoomThemeIdCallback {

        /**
         * Callback method invoked when chat room theme id changed successfully.
         *
         * @param chatRoomId Id of the {@link com.m800.sdk.chat.muc.MultiUserChatRoom}
         * @param newThemeId    The new theme id of the chat room
         */
        void complete(String chatRoomId, String newThemeId);

        /**
         * Callback method invoked when chat room theme id changed failed.
         *
         * @param chatRoomId Id of the {@link com.m800.sdk.chat.muc.MultiUserChatRoom}
         * @param newThemeId    The new theme id of the chat room
         * @param error      Error code
         * @param reason     Reason
         */
        void error(String chatRoomId, String newThemeId, M800ChatRoomError error, String reason);
    }

    /**
     * A callback used to call method when {@link com.m800.sdk.chat.muc.MultiUserChatRoom}
     * chat room icon changed
     */
    interface ChangeChatRoomIconCallback {

        /**
         * Callback method invoked when chat room icon changed successfully.
         *
         * @param chatRoomId Id of the {@link com.m800.sdk.chat.muc.MultiUserChatRoom}
         */
        void complete(String chatRoomId);

        /**
         * Callback method invoked when chat room icon changed failed.
         *
         * @param chatRoomId Id of the {@link com.m800.sdk.chat.muc.MultiUserChatRoom}
         * @param error      Error code
         * @param reason     Reason
         */
        void error(String chatRoomId, M800ChatRoomError error, String reason);
    }

    /**
     * A callback used to call method when {@link com.m800.sdk.chat.muc.MultiUserChatRoom}
     * chat room mute mode changed
     */
    interface SetMuteModeCallback {

        /**
         * Callback method invoked when chat room mute mode changed successfully.
         *
         * @param chatRoomId Id of the {@link com.m800.sdk.chat.muc.MultiUserChatRoom}
         * @param enabled    True when mute mode is on.
         */
        void complete(String chatRoomId, boolean enabled);

        /**
         * Callback method invoked when chat room mute mode changed failed.
         *
         * @param chatRoomId Id of the {@link com.m800.sdk.chat.muc.MultiUserChatRoom}
         * @param error      Error code
         * @param reason     Reason
         */
        void error(String chatRoomId, M800ChatRoomError error, String reason);
    }

    /**
     * A callback used to call method when {@link com.m800.sdk.chat.muc.MultiUserChatRoom}
     * smart notification setting changed
     */
    interface SetSmartNotificationCallback {

        /**
         * Callback method invoked when chat room smart notification changed successfully.
         *
         * @param chatRoomId Id of the {@link com.m800.sdk.chat.muc.MultiUserChatRoom}
         * @param enabled    True when smart notification is on.
         */
        void complete(String chatRoomId, boolean enabled);

        /**
         * Callback method invoked when chat room smart notification changed failed.
         *
         * @param chatRoomId Id of the {@link com.m800.sdk.chat.muc.MultiUserChatRoom}
         * @param error      Error code
         * @param reason     Reason
         */
        void error(String chatRoomId, M800ChatRoomError error, String reason);
    }

    /**
     * A callback used to call method when {@link com.m800.sdk.chat.muc.MultiUserChatRoom}'s
     * icon cache files built
     */
    interface BuildChatRoomIconCacheFileCallback {

        /**
         * Callback method invoked when building cache file complete.
         *
         * @param chatRoomIds       IDs of chat rooms
         * @param cacheFilePaths    Paths of cache files in same order of chatRoomIds
         */
        void onResult(String[] chatRoomIds, String[] cacheFilePaths);
    }

    /**
     * Data are synced with server only if {@link MultiUserChatRoomListener#onDataSyncCompleted(boolean)}
     * with flag true is invoked. If the function returns true,
     * See {@link MultiUserChatRoomListener#onDataSyncCompleted(boolean)}
     * for further information of data syncing flow.
     *
     * @return True if data are synced with server, otherwise false.
     */
    boolean isDataSynced();

    /**
     * If SDK start syncing multi user chat room data with server.
     *
     * @return Returns false if SDK is not running or data syncing request has just been sent,
     * otherwise data syncing is still in progress.
     */
    boolean isDataSyncing();

    /**
     * Request to fetch all multi user chat room data of current user.
     *
     * Notify request result though {@link MultiUserChatRoomListener#onDataSyncCompleted(boolean)}
     * or {@link MultiUserChatRoomListener#onDataSyncCancelled(DataSyncCancelledReason)} if
     * data sync has not ever done, or data is fetched regardless already synced
     * when <tt>invalidate</tt> is <tt>true</tt> or <tt>invalidate</tt> is
     * <tt>false</tt> and data sync has not ever done.
     *
     * Right after logged in, whether fetching data depends on 2 conditions:
     * 1. <tt>invalidate</tt> is true.
     * 2. Data sync has not ever done in this login session.
     *
     * @param invalidate Whether multi user chat room data needs to be synced regardless of already synced or not.
     *                   See notice or
     *                   {@link MultiUserChatRoomListener#onDataSyncCompleted(boolean)}
     *                   for further information
     */
    void syncData(boolean invalidate);

    /**
     * Sync single chat room data with server.
     * <p/>
     * If the value of {@link com.m800.sdk.chat.muc.MultiUserChatRoom#getLastUpdated()} is not the
     * latest, use this API to explicitly request to update this value. Changes of value will
     * notify in {@link com.m800.sdk.chat.muc.MultiUserChatRoomListener#onLastUpdateTimeChanged(MultiUserChatRoom, java.util.Date)}
     * <p/>
     * Note, due to this API will automatically be called in some situations (fully described below),
     * you normally don't need to call it explicitly. Call it only if you think the system haven't had a chance
     * to detect the latest message, or attribute change.
     * <p/>
     * This interface will detect the following three status and sync chat room automatically.
     * <Ol>
     * <Li> {@link com.m800.sdk.MCSStatus#SESSION_STATUS_LOGGED_IN}
     * <Li> {@link com.m800.sdk.MCSStatus#SESSION_STATUS_RESUMED}
     * <Li> {@link com.m800.sdk.MCSStatus#SESSION_STATUS_MESSAGE_SYNCED}
     * </Ol>
     *
     * @param chatRoomId The Id of chat room to sync with server
     * @param callback A callback contains result of sync chat room
     * @see com.m800.sdk.chat.IM800ChatRoom#getLastUpdated()
     * @see com.m800.sdk.chat.muc.MultiUserChatRoomListener#onLastUpdateTimeChanged(MultiUserChatRoom, java.util.Date)
     */
    void syncData(String chatRoomId, SyncMultiUserChatRoomCallback callback);

    /**
     * Create a new chat room to M800 Chat system.<br/>
     * The invitation to these people will then be sent out once the creation is done.<br/>
     * In most case this method will return a null instance due to creating chat room<br/>
     * will happen in async way, don't immediately use the instance. The returned instance<br/>
     * normally is a placeholder, and it will be updated once the creation is fully done.<br/>
     * <p/>
     * To get notification of the above callback, add a listener of type {@link com.m800.sdk.chat.muc.MultiUserChatRoomListener} before calling this function:
     * <p/>
     * onChatRoomCreated(MultiUserChatRoom chatRoom, String name)
     *
     * @param name           The name of the chat room
     * @param userIdToInvite List of IDs of the users to invite
     * @param callback       Callback method which will be called when complete
     * @see com.m800.sdk.chat.muc.MultiUserChatRoom#getParticipants()
     */
    void createChatRoom(String name, String[] userIdToInvite, CreateMultiUserChatRoomCallback callback);

    /**
     * Get all chat room of the current user.
     * <br/>
     * This function can be used together with the listener
     * {@link com.m800.sdk.chat.muc.MultiUserChatRoomListener#onChatRoomCreated(MultiUserChatRoom, String)}
     * and
     * {@link com.m800.sdk.chat.muc.MultiUserChatRoomListener#onChatRoomDeleted(MultiUserChatRoom)}
     * so that its result can always be up to date.
     *
     * @return Chat room list.
     */
    List<MultiUserChatRoom> getChatRooms();

    /**
     * Get the maximum number of participants you can have in each multi user chat room. The count will include the creator itself, so
     * if the returned count is 10, maximum you can have in a room is 9 to others.
     * <br/>
     * The max participants might change depending on the plan settings. This function always returns the newest number after
     * data sync. If value might change after the sync, you can get its callback in {@link com.m800.sdk.chat.muc.MultiUserChatRoomListener#onMaxParticipantNumberUpdated(int)}
     *
     * @return Maximum participants
     */
    int getMaxParticipantNum();

    /**
     * Get public user info , e.g., profile photo URL and simple introduction, of a participant which
     * is specified by participant id.
     * In you app, the participant id is normally an user name or user nickname.
     *
     * <br/>
     * Note the participant might not exist/were removed. In this case the returned result will be null
     *
     * @param participantId specified target participant
     * @return public user info
     * @see com.m800.sdk.chat.IM800ChatRoomParticipant#getId()
     * @see com.m800.sdk.chat.IM800PublicUserInfo
     */
    IM800MultiUserChatRoomParticipant findParticipant(String chatRoomId, String participantId);

    /**
     * Get chat room instance of specified chat room id.
     *
     * @param chatRoomId specified chat room id.
     * @return {@link com.m800.sdk.chat.muc.MultiUserChatRoom} model object.
     */
    MultiUserChatRoom getChatRoomById(String chatRoomId);

    /**
     * Add a chat room listener to multi user chat room. All registered properties
     * will be listened.
     *
     * @param listener the multi user chat room listener instance
     * @see com.m800.sdk.chat.muc.MultiUserChatRoomListener
     */
    void addChatRoomListener(MultiUserChatRoomListener listener);

    /**
     * Add the specified listener to receive events from a specific multi user chat room only.<br/>
     * Please note that using this method only guarantees that the listener will be attached to the specified
     * chat room, but it does not guarantee the room always exists in memory.<br/>
     * There will be a few cases which will encourage the system to remove chat room instances from memory, for example,
     * when room is removed, when abnormal situation happens, or when the system is too low in memory.<br/>
     * Use this method only you are very very sure that the room will be stay alive all the time, otherwise you might
     * miss events in the listener. Otherwise always use the single parameter version to attach multi user chat room event listeners.
     *
     * @param chatRoomId Specified target chat room
     * @param listener The listener to be added
     */
    void addChatRoomListener(String chatRoomId, MultiUserChatRoomListener listener);

    /**
     * Remove a {@link com.m800.sdk.chat.muc.MultiUserChatRoomListener} from room listener list,
     * so that it'll no longer receive callbacks of changes in this chat room.
     *
     * @param listener The listener to be removed
     */
    void removeChatRoomListener(MultiUserChatRoomListener listener);

    /**
     * Remove all {@link com.m800.sdk.chat.muc.MultiUserChatRoomListener} from this chat room.
     *
     * After call this method, clear listener instance from memory often helps to save your memory a lot. <br/>
     * Notice, do not try to use this method to replace normal listener removal step before releasing a listener. <br/>
     * Its use only when your listener instance is going to be dismissed soon.
     *
     */
    void clearChatRoomListeners();

    /**
     * Delete a multi user chat room from M800 Chat system.
     * In MUC, only administrator can delete a room.
     * <br/>
     * To get notification of the above callback, add a listener of type {@link com.m800.sdk.chat.muc.MultiUserChatRoomListener} before calling this function:
     * <p/>
     * onChatRoomDeleted(MultiUserChatRoom chatRoom)
     *
     * @param roomId id of the chat room to be deleted
     * @return True if succeed
     */
    boolean deleteChatRoom(String roomId);

    /**
     * Change chat room name to a new name.
     *<br/>
     *
     * @param chatRoomId Specified chat room id.
     * @param newName The new name to be changed.
     * @param callback contains status of the request
     */
    void changeChatRoomName(String chatRoomId, String newName, ChangeChatRoomNameCallback callback);

    /**
     * Change chat room theme id to a new theme id.
     * <br/>
     * <p/>
     * To get notification of the above callback, add a listener of type {@link com.m800.sdk.chat.muc.MultiUserChatRoomListener} before calling this function:
     * <p/>
     * onChatRoomThemeIdChanged(MultiUserChatRoom chatRoom, String newThemeId)
     *
     * @param chatRoomId Specified chat room id.
     * @param newThemeId The new theme id to be changed.
     * @param callback contains status of the request
     */
    void changeChatRoomThemeId(String chatRoomId, String newThemeId, ChangeChatRoomThemeIdCallback callback);

    /**
     * Change chat room icon to a new icon.
     * <br/>
     * Use {@link MultiUserChatRoom#getCustomChatRoomIconUrl()} to get latest icon url.
     * <p/>
     * To get notification of the above callback, add a listener of type {@link com.m800.sdk.chat.muc.MultiUserChatRoomListener} before calling this function:
     * <p/>
     * onChatRoomIconChanged(MultiUserChatRoom chatRoom)
     *
     * @param chatRoomId Specified chat room id.
     * @param newChatRoomIcon The new chat room icon to be changed.
     * @param callback contains status of the request
     */
    void changeChatRoomIcon(String chatRoomId, Bitmap newChatRoomIcon, ChangeChatRoomIconCallback callback);

    /**
     * Set smart notification mode enable or disable of specified multi user chat room.
     * Enable smart notification will stop notifying messages which are sent to
     * in-app foreground chat room, true mode enable, false mode disable.
     * <br/>
     * <p/>
     * To get notification of the above callback, add a listener of type {@link com.m800.sdk.chat.muc.MultiUserChatRoomListener} before calling this function:
     * <p/>
     * onSmartNotificationModeUpdated(MultiUserChatRoom chatRoom, boolean mode)
     *
     * @param chatRoomId chatRoom of the room
     * @param enabled new smart notification mode set to this room
     * @param callback notify result when finishing smart notification set API
     */
    void setSmartNotificationEnabled(String chatRoomId, boolean enabled, SetSmartNotificationCallback callback);

    /**
     * Set mute mode enable or disable of specified multi user chat room.
     * Enable mute mode will stop notifying any new messages to client.
     * true mode enable, false mode disable.
     * <br/>
     * <p/>
     * To get notification of the above callback, add a listener of type {@link com.m800.sdk.chat.muc.MultiUserChatRoomListener} before calling this function:
     * <p/>
     * onMuteModeUpdated(MultiUserChatRoom chatRoom, boolean mode)
     *
     * @param chatRoomId chatRoom of the room
     * @param enabled new mute mode set to this room
     * @param callback notify result when finishing mute mode set API
     */
    void setMuteModeEnabled(String chatRoomId, boolean enabled, SetMuteModeCallback callback);

    /**
     * Promote a multi user chat room member to administrator.
     * In multi user chat room only administrator can promote others.
     * <br/>
     * To get notification of the above callback, add a listener of type {@link com.m800.sdk.chat.muc.MultiUserChatRoomListener} before calling this function:
     * <p/>
     * onParticipantRoleChanged(MultiUserChatRoom chatRoom, String userId, RoomRole newRole)
     *
     * @param chatRoomId Id of the live chat room
     * @param userId User id to be promoted(made administrator of the chat room)
     * @param callback A callback contains result of promote chat room user
     */
    void promoteMember(String chatRoomId, String userId, PromoteMemberCallback callback);

    /**
     * Demote a multi user chat room from administrator to guest.
     * In multi user chat room only the administrator can demote others.
     * <br/>
     * To get notification of the above callback, add a listener of type {@link com.m800.sdk.chat.muc.MultiUserChatRoomListener} before calling this function:
     * <p/>
     * onParticipantRoleChanged(MultiUserChatRoom chatRoom, String userId, RoomRole newRole)
     *
     * @param chatRoomId Id of the live chat room
     * @param userId User id to be demoted
     * @param callback A callback contains result of demote chat room user
     */
    void demoteAdministrator(String chatRoomId, String userId, DemoteAdministratorCallback callback);

    /**
     * Invite other users to the specified multi chat room.
     * Only Administrator has the permission to invite.
     * <br/>
     * To get notification of the above callback, add a listener of type {@link com.m800.sdk.chat.muc.MultiUserChatRoomListener} before calling this function:
     * <p/>
     * onParticipantsAdded(MultiUserChatRoom chatRoom, String[] inviteUserIds, String inviterId)
     *
     * @param chatRoomId chatRoomId Id of the live chat room
     * @param inviteUserIds list of user names to be invited
     */
    void inviteMembers(String chatRoomId, String[] inviteUserIds, InviteMembersCallback callback);

    /**
     * Remove other user(by providing user id(MUC.userName)) from the multi chat room.
     * <br/>
     * To get notification of the above callback, add a listener of type {@link com.m800.sdk.chat.muc.MultiUserChatRoomListener} before calling this function:
     * <p/>
     * onParticipantsRemoved(MultiUserChatRoom chatRoom, String[] removedUserIds, String removerId)
     *
     * @param chatRoomId chatRoomId Id of the live chat room to kick member
     * @param removedUserId user name of the user to be removed
     * @param callback A callback contains result of remove member
     */
    void kickMember(String chatRoomId, String removedUserId, KickMemberCallback callback);

    /**
     * Current user leave the multi chat room. Administrator can only perform this action.
     * <br/>
     * To get notification of the above callback, add a listener of type {@link com.m800.sdk.chat.muc.MultiUserChatRoomListener} before calling this function:
     * <p/>
     * onParticipantsRemoved(MultiUserChatRoom chatRoom, String[] leaveUserIds, String removerId)
     *
     * @param chatRoomId the room to be left
     * @param callback contains status of this request
     */
    void leaveRoom(String chatRoomId, LeaveRoomCallback callback);

    /**
     * Build a file of download icon URL for specified multi user chat room.
     *
     * @param chatRoomIds Id of multi user chat room to build file of icon URL caches
     * @param callback Callback after {@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager#buildChatRoomIconCacheFile(String[], BuildChatRoomIconCacheFileCallback)
     *          buildChatRoomIconCacheFile()} complete
     */
    void buildChatRoomIconCacheFile(String[] chatRoomIds, BuildChatRoomIconCacheFileCallback callback);

    /**
     * Check whether already exist a file of download icon URL for specified multi user chat room.
     *
     * @param chatRoomId Id of multi user person chat room to retrieve
     * @return True if file exists; False if file does not exist
     */
    boolean hasCustomChatRoomIcon(String chatRoomId);

    /**
     * Get file of download icon URL for specified multi user person chat room.
     *
     * @param chatRoomId Id of multi user person chat room to retrieve
     * @param createIfNotExist If the chat room's custom icon file does not exist, create a new one for caching {@code true}, or return null {@code false}
     * @return File object or null when there is no file to retrieve
     */
    File getCustomChatRoomIconCacheFile(String chatRoomId, boolean createIfNotExist);

    /**
     * Get the invited participants in current multi user chat room.
     * <br/>
     * This function can be used together with the listener
     * {@link com.m800.sdk.chat.muc.MultiUserChatRoomListener#onParticipantsAdded(java.util.Date, MultiUserChatRoom, IM800MultiUserChatRoomParticipant[], String)}
     * and
     * {@link com.m800.sdk.chat.muc.MultiUserChatRoomListener#onLastUpdateTimeChanged(MultiUserChatRoom, java.util.Date)}
     * so that its result can always be up to date.
     *
     * <br/>
     * Note that multi user chat room participant is dramatically different from {@link com.m800.sdk.chat.person.IM800PersonChatRoom}'s.
     * <br/>
     * In most case, {@link com.m800.sdk.chat.person.IM800PersonChatRoom} participant list only holds only one participant,
     * which is the chat partner. On the other hand, all participants' information will be recorded in the chat room.
     * <br/>
     * The user role in chat room would be different, e.g., administrator would be regarded as a normal user in the chat room.
     * <br/>
     *
     * @return List of all invited participants list of current user.
     * @see IM800MultiUserChatRoomParticipant
     */
    List<IM800MultiUserChatRoomParticipant> getMembers(String chatRoomId);

    /**
     * In MUC, only administrator has the creator. This function returns the creator of the current user
     * <br/>
     * @param chatRoomId id of specified multi user chat room
     *
     * @return {@link com.m800.sdk.chat.muc.IM800MultiUserChatRoomParticipant} instance
     * @see IM800MultiUserChatRoomParticipant
     */
    IM800MultiUserChatRoomParticipant getCreator(String chatRoomId);

    /**
     * In MUC, only administrator has the administrator list. This function returns the administrator list of current user
     * <br/>
     * @param chatRoomId id of specified multi user chat room
     *
     * @return {@link List<IM800MultiUserChatRoomParticipant>} instance
     * @see IM800MultiUserChatRoomParticipant
     */
    List<IM800MultiUserChatRoomParticipant> getAdministrators(String chatRoomId);

    /**
     * Check if mute mode of specified multi user chat room is enable
     * @param chatRoomId chatRoom of the room
     * @return True if enable, otherwise false
     */
    boolean isMuteModeEnabled(String chatRoomId);

    /**
     * Check if smart notification of specified multi user chat room is enable
     * @param chatRoomId chatRoom of the room
     * @return True if enable, otherwise false
     */
    boolean isSmartNotificationEnabled(String chatRoomId);
}
