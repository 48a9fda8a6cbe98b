/*
 * Looks up user profiles for the SDK's contact service and sends block and unblock requests.
 * Lookups go to the local database or to the server by phone number, PIN or profile ID. The
 * server-bound methods check their input and start a request on the connection. Failures found
 * before sending are posted to the callback on the main thread. The inner handler classes take the
 * asynchronous reply, store found users where they do so, and post the outcome to the main thread
 * as well. The find-style methods wrap their callers' callbacks and delegate to the service
 * methods, and one lazily created instance is shared by all callers.
 */
package com.m800.sdk.contact.impl;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.m800.sdk.IM800Management;
import com.m800.sdk.M800SDK;
import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.common.PacketErrorUtils;
import com.m800.sdk.common.SDKManagementImpl;
import com.m800.sdk.common.WhiteLabelManagementImpl;
import com.m800.sdk.contact.IM800UserProfile;
import com.m800.sdk.contact.UserProfileService;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.ManagementResponseIQ;
import com.elvavo.channel.packet.ElvavoBlockIQ;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.PayloadIQ;
import com.elvavo.connect.UserSearchHandler;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ObjectContext;
import com.elvavo.database.QueryHelper;
import com.elvavo.database.SuggestedProfile;
import com.elvavo.database.UserProfileTable;
import com.elvavo.management.messages.MUMSGetUserProfileResponse;
import com.elvavo.management.messages.MUSSFindSingleUserRequest;
import com.elvavo.management.messages.MUSSFindSingleUserResponse;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSProfileQueryResponse;
import com.elvavo.management.messages.dto.UserDetails;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.ServiceExecutor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class ContactSearchImpl implements UserProfileService {
    private static final String LOG_TAG = ContactSearchImpl.class.getSimpleName();
    /**
     * A PIN must be one or more ASCII letters or digits. The + quantifier makes an empty string
     * fail, as does any space or symbol.
     */
    private static final Pattern ALPHANUMERIC_PATTERN = Pattern.compile("^[a-zA-Z0-9]+$");

    /**
     * Created on the first getInstance call and returned on every later call.
     */
    private static ContactSearchImpl instance;

    public static UserProfileService getInstance() {
        if (instance == null) {
            instance = new ContactSearchImpl();
        }

        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain the service.
     */
    private ContactSearchImpl() {
        // Do nothing.
    }


    /**
     * Searches the server for one user by phone number, after putting the number into
     * international form. A reply is handled by FindByPhoneHandler, while errors caught before
     * anything is sent are posted from the end of this method. The callback may be null.
     */
    @Override
    public void queryBlockStatus(final String phoneNumber, FetchCallback callback) {
        // Stays NO_ERROR only when the search request was handed to the connection successfully.
        M800PacketError error = M800PacketError.NO_ERROR;

        // A string that is not a phone number is rejected here with INVALID_PARAMETER, and the
        // server is never contacted.
        if (PhoneNumberHelper.isPhoneNumber(phoneNumber)) {
            MUSSFindSingleUserRequest.SearchAttributeType searchType = MUSSFindSingleUserRequest.SearchAttributeType.PHONE_NUMBER;
            String searchPhoneNumberTemp = phoneNumber;

            // A number that already starts with "+" is sent unchanged. Otherwise the current
            // user's own number supplies the country prefix, and if that number is empty or has no
            // nation code, the search number stays without "+".
            if (!searchPhoneNumberTemp.startsWith("+")) {
                String currentUserNumber = ElvavoDatabase.UserSettings.getPhoneNumber();

                if (!TextUtils.isEmpty(currentUserNumber)) {
                    Bundle currentPhoneInfo = PhoneNumberHelper
                            .parsePhoneNumber(currentUserNumber);
                    if (currentPhoneInfo.containsKey(PhoneNumberValue.NationCode.name())) {
                        int nationCode = currentPhoneInfo
                                .getInt(PhoneNumberValue.NationCode.name());

                        // Example with nation code 852: "85261234567" already carries the code and
                        // becomes "+85261234567", while "61234567" becomes "+85261234567" as well.
                        if (searchPhoneNumberTemp.startsWith(String.valueOf(nationCode))) {
                            searchPhoneNumberTemp = "+" + phoneNumber;
                        } else {
                            searchPhoneNumberTemp = "+" + nationCode + phoneNumber;
                        }
                    }
                }
            }
            UserSearchHandler connect = getConnect();

            if (connect != null) {
                // The handler gets the normalized number, so its callbacks report that form, while
                // the failure post below reports the caller's original string.
                int elvavoError = connect.searchUsersByAttribute(searchType, searchPhoneNumberTemp, new FindByPhoneHandler(searchPhoneNumberTemp, callback));
                // A non-zero connection code is turned into the matching packet error; zero means
                // the request went out.
                error = (ElvavoError.NO_ERROR.code() == elvavoError) ? M800PacketError.NO_ERROR : PacketErrorUtils.fromErrorCode(elvavoError);
            } else {
                error = M800PacketError.NETWORK_NOT_AVAILABLE;
            }

        } else {
            error = M800PacketError.INVALID_PARAMETER;
        }

        // Posts only the failures found before sending. After a successful send, the handler alone
        // reports, so this method does not call the callback a second time.
        if (callback != null && error != M800PacketError.NO_ERROR) {
            final M800PacketError p_err = error;

            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(phoneNumber, p_err, p_err.getDescription());
                }
            });
        }
    }

    /**
     * Reads only the local database, never the server. The stored user profile table is tried
     * first and the suggested profiles second, and the block flag comes from the blocked-user
     * table. Returns null for an empty ID or when neither table has the ID.
     */
    @Override
    public IM800UserProfile getProfile(String profileId) {

        M800UserProfileImpl m800UserProfile = null;
        if (!TextUtils.isEmpty(profileId)) {

            // One context serves both lookups.
            ObjectContext objectContext = new ObjectContext();

            UserProfileTable userProfileTable
                    = DatabaseObjectFactory.UserProfileDao.getUserProfile(objectContext, profileId, false);

            if (userProfileTable != null) {
                ElvavoLog.debug(LOG_TAG, "Found in UserProfile");
                final URI fileServerUri = DatabaseObjectFactory.UserProfileDao.getFileServerUri();
                final boolean blockStatus = DatabaseObjectFactory.BlockedUserDao.isBlocked(profileId);
                m800UserProfile = new M800UserProfileImpl(userProfileTable, fileServerUri, blockStatus);
            } else {
                SuggestedProfile suggestedProfile = DatabaseObjectFactory.SuggestedProfileDao.getSuggestedProfile(profileId, objectContext);
                if (suggestedProfile != null) {
                    ElvavoLog.debug(LOG_TAG, "Found in SuggestedUserProfile");
                    final URI fileServerUri = DatabaseObjectFactory.UserProfileDao.getFileServerUri();
                    final boolean blockStatus = DatabaseObjectFactory.BlockedUserDao.isBlocked(profileId);
                    m800UserProfile = new M800UserProfileImpl(suggestedProfile, fileServerUri, blockStatus);
                }
            }
        }

        return m800UserProfile;
    }

    /**
     * Asks the server for the profile of one ID, and the reply goes to ProfileQueryHandler. A
     * missing ConnectionManager gives NOT_CONNECTED_SERVER here, whereas the methods that use
     * getConnect report NETWORK_NOT_AVAILABLE instead.
     */
    @Override
    public void updateProfile(final String profileId, final UpdateCallback callback) {
        M800PacketError error = M800PacketError.NO_ERROR;
        if (!TextUtils.isEmpty(profileId)) {
            ConnectionManager mgr = null;
            // An exception from getInstance is swallowed and treated the same as a null manager.
            try {
                mgr = ConnectionManager.getInstance();
            } catch (Exception e) {
                // do nothing
            }
            if (mgr != null) {
                // The query takes an array, and here it always holds just the one requested ID.
                int elvavoError = mgr.queryUserProfiles(new String[]{profileId}, new ProfileQueryHandler(profileId, callback));
                error = (ElvavoError.NO_ERROR.code() == elvavoError) ? M800PacketError.NO_ERROR : PacketErrorUtils.fromErrorCode(elvavoError);
            } else {
                error = M800PacketError.NOT_CONNECTED_SERVER;
            }
        } else {
            error = M800PacketError.INVALID_PARAMETER;
        }
        if (callback != null && error != M800PacketError.NO_ERROR) {
            final M800PacketError p_err = error;
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(profileId, p_err, p_err.getDescription());
                }
            });
        }
    }

    /**
     * Searches the server for one user by PIN, and the reply goes to FindByPinHandler. A null
     * callback only logs a warning and returns with no search. Because of that check, this method
     * and FindByPinHandler can call the callback without testing it.
     */
    @Override
    public void changeBlockStatus(final String pin, BlockCallback callback) {
        if (callback == null) {
            ElvavoLog.warn(LOG_TAG, "FindM800UserByPinCallback is null, return!");
            return;
        }

        M800PacketError error = M800PacketError.NO_ERROR;

        // Example: "AB12" passes, while "AB-12" or "" fails and is reported as INVALID_PARAMETER.
        boolean validPin = ALPHANUMERIC_PATTERN.matcher(pin).matches();

        if (validPin) {
            int elvavoError;
            MUSSFindSingleUserRequest.SearchAttributeType searchType = MUSSFindSingleUserRequest.SearchAttributeType.PIN;
            UserSearchHandler connect = getConnect();

            if (connect != null) {
                elvavoError = connect.searchUsersByAttribute(searchType, pin, new FindByPinHandler(pin, callback));
                error = (ElvavoError.NO_ERROR.code() == elvavoError) ? M800PacketError.NO_ERROR : PacketErrorUtils.fromErrorCode(elvavoError);
            } else {
                error = M800PacketError.NETWORK_NOT_AVAILABLE;
            }

        } else {
            error = M800PacketError.INVALID_PARAMETER;
        }

        if (error != M800PacketError.NO_ERROR) {

            final M800PacketError p_err = error;
            final BlockCallback _callback = callback;

            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    _callback.onFailure(pin, p_err, p_err.getDescription());
                }
            });
        }
    }

    /**
     * With remote set, a server search is started and FindUsersHandler delivers the list once it
     * succeeds. Without it, the stored suggested profiles are returned. A null callback only logs
     * a warning and returns.
     */
    @Override
    public void fetchProfiles(final ProfileListCallback callback, final boolean remote) {
        if (callback == null) {
            ElvavoLog.warn(LOG_TAG, "FindM800UsersCallback is null, return!");
            return;
        }

        if (remote) {
            M800PacketError error = M800PacketError.NO_ERROR;
            int elvavoError;

            UserSearchHandler connect = getConnect();

            if (connect != null) {
                // On success the handler does not read the reply. It reloads the suggested
                // profiles from the database.
                elvavoError = connect.searchUsers(new FindUsersHandler(callback));
                error = (ElvavoError.NO_ERROR.code() == elvavoError) ? M800PacketError.NO_ERROR : PacketErrorUtils.fromErrorCode(elvavoError);
            } else {
                error = M800PacketError.NETWORK_NOT_AVAILABLE;
            }

            if (error != M800PacketError.NO_ERROR) {

                final M800PacketError p_err = error;
                final ProfileListCallback _callback = callback;

                ServiceExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        _callback.onError(p_err, p_err.getDescription());
                    }
                });
            }
        } else { // Local
            // The profiles are read on the calling thread, and only their delivery is moved to the
            // main thread.
            final List<IM800UserProfile> profiles = getLocalUserProfiles();

            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onProfilesLoaded(profiles);
                }
            });
        }
    }

    // IM800FindUserManager: the readable names of the searches above.

    @Override
    public IM800UserProfile findM800UserByJIDFromLocal(String jid) {
        // Same as getProfile, so it returns null when the JID is empty or unknown locally.
        return getProfile(jid);
    }

    @Override
    public void findM800UserByJIDFromServer(String jid, final FindM800UserByJIDCallback callback) {
        // A null callback is passed on as null, and updateProfile then skips all posting. The
        // third argument that reaches complete is ProfileQueryHandler's found flag, which is the
        // local-contact check.
        updateProfile(jid, callback == null ? null : new UpdateCallback() {
            @Override
            public void onResult(String JID, IM800UserProfile profile, boolean isSuccessful) {
                callback.complete(JID, profile, isSuccessful);
            }

            @Override
            public void onFailure(String JID, M800PacketError error, String errorString) {
                callback.error(JID, error, errorString);
            }
        });
    }

    @Override
    public void findM800UserByPhoneNumberFromServer(String phoneNumber, final FindM800UserByPhoneNumberCallback callback) {
        // Delegates to the phone-number search, so the third value given to complete is the
        // server's friend flag for the user found.
        queryBlockStatus(phoneNumber, callback == null ? null : new FetchCallback() {
            @Override
            public void onResult(String JID, IM800UserProfile profile, boolean isSuccessful) {
                callback.complete(JID, profile, isSuccessful);
            }

            @Override
            public void onFailure(String JID, M800PacketError error, String errorString) {
                callback.error(JID, error, errorString);
            }
        });
    }

    @Override
    public void findM800UserByPin(String pin, final FindM800UserByPinCallback callback) {
        // With a null callback, changeBlockStatus logs a warning and returns, so no PIN search is
        // made at all. The third value passed on is the server's friend flag for the user found.
        changeBlockStatus(pin, callback == null ? null : new BlockCallback() {
            @Override
            public void onResult(String JID, IM800UserProfile profile, boolean isBlocked) {
                callback.complete(JID, profile, isBlocked);
            }

            @Override
            public void onFailure(String JID, M800PacketError error, String errorString) {
                callback.error(JID, error, errorString);
            }
        });
    }

    @Override
    public void findM800UsersByRecommendation(final FindM800UsersCallback callback, boolean multiCountry) {
        // multiCountry is passed as the remote flag: true searches the server, and false reads the
        // stored suggestions. A null callback ends in fetchProfiles' warning and no lookup.
        fetchProfiles(callback == null ? null : new ProfileListCallback() {
            @Override
            public void onProfilesLoaded(List<IM800UserProfile> profiles) {
                callback.complete(profiles);
            }

            @Override
            public void onError(M800PacketError error, String errorString) {
                callback.error(error, errorString);
            }
        }, multiCountry);
    }

    @Override
    public boolean isM800UserBlocked(String jid) {
        // A null or empty JID answers false without a database query.
        return !TextUtils.isEmpty(jid) && DatabaseObjectFactory.BlockedUserDao.isBlocked(jid);
    }

    @Override
    public void blockM800User(String jid, BlockM800UserCallback callback) {
        sendBlock(jid, true, callback);
    }

    @Override
    public void unblockM800User(String jid, BlockM800UserCallback callback) {
        sendBlock(jid, false, callback);
    }

    /**
     * Sends a blocking request (XEP-0191) for one user. The blocked-user list follows the
     * server's push of the change.
     */
    private void sendBlock(final String jid, final boolean block, final BlockM800UserCallback callback) {
        // The callback is reached through one of two paths: the IQ callbacks after the server
        // answers, or the immediate failure post at the end of this method.
        M800PacketError error = M800PacketError.NO_ERROR;
        if (TextUtils.isEmpty(jid)) {
            error = M800PacketError.INVALID_PARAMETER;
        } else {
            // Both request kinds take the single target JID added on the next line.
            ElvavoBlockIQ iq = block ? ElvavoBlockIQ.createBlock() : ElvavoBlockIQ.createUnblock();
            iq.addJid(jid);
            // Both IQ outcomes are posted to the main thread and skipped when the caller gave no
            // callback.
            int code = sendPacket(iq, new ElvavoIQCallback() {
                @Override
                public void onSuccess(String packetId, ElvavoIQ response) {
                    if (callback != null) {
                        ServiceExecutor.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.success(jid, block);
                            }
                        });
                    }
                }

                @Override
                public void onError(final ElvavoIQ response) {
                    if (callback != null) {
                        ServiceExecutor.postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.error(jid, PacketErrorUtils.toPacketError(response), PacketErrorUtils.getErrorDescription(response));
                            }
                        });
                    }
                }
            });
            // A non-zero send code means no request is pending, so the error is reported from the
            // post below.
            if (code != ElvavoError.NO_ERROR.code()) {
                error = PacketErrorUtils.fromErrorCode(code);
            }
        }
        if (callback != null && error != M800PacketError.NO_ERROR) {
            final M800PacketError p_err = error;
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(jid, p_err, p_err.getDescription());
                }
            });
        }
    }

    /**
     * Returns an ElvavoError code; without a signed-in management nothing is sent.
     */
    private int sendPacket(ElvavoIQ packet, ElvavoIQCallback callback) {
        // Only the two known management types can send. For any other type, or a null management,
        // instanceof is false and UNKNOWN is returned, which sendBlock reports as an error.
        IM800Management management = M800SDK.getInstance().getManagement();
        if (management instanceof WhiteLabelManagementImpl) {
            return ((WhiteLabelManagementImpl) management).sendPacket(packet, callback);
        } else if (management instanceof SDKManagementImpl) {
            return ((SDKManagementImpl) management).sendPacket(packet, callback);
        }
        return ElvavoError.UNKNOWN.code();
    }

    /**
     * The search service offers no location search, so the request is refused.
     */
    @Override
    public void findM800UsersByLocation(double latitude, double longitude, final FindM800UsersCallback callback) {
        // The refusal is still delivered asynchronously on the main thread, so callers see one
        // delivery path for results.
        if (callback != null) {
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(M800PacketError.INVALID_REQUEST, M800PacketError.INVALID_REQUEST.getDescription());
                }
            });
        }
    }

    /**
     * The search service offers no request to drop a recommendation, so it is refused.
     */
    @Override
    public void removeM800UserFromRecommendation(final String jid, final RemoveRecommendationCallback callback) {
        if (callback != null) {
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(jid, M800PacketError.INVALID_REQUEST, M800PacketError.INVALID_REQUEST.getDescription());
                }
            });
        }
    }

    @Override
    public void reportM800User(String jid, ReportM800UserCallback callback) {
        // Delegates with a null message, so both overloads answer the same way.
        reportM800User(jid, null, callback);
    }

    /**
     * The search service offers no report request, so it is refused.
     */
    @Override
    public void reportM800User(final String jid, String message, final ReportM800UserCallback callback) {
        if (callback != null) {
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.error(jid, M800PacketError.INVALID_REQUEST, M800PacketError.INVALID_REQUEST.getDescription());
                }
            });
        }
    }

    /**
     * Receives the reply to the server search started by fetchProfiles. The callback is never
     * null, because fetchProfiles returns early on null.
     */
    private class FindUsersHandler implements ElvavoIQCallback {
        /**
         * Written in onSuccess before the post, so the posted task reads the list that was just
         * loaded.
         */
        private List<IM800UserProfile> profiles;
        private ProfileListCallback callback;

        public FindUsersHandler(ProfileListCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess(String p_message_id, ElvavoIQ p_iq) {
            // The database read runs on the thread that delivers the reply, not on the main
            // thread.
            profiles = getLocalUserProfiles();

            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onProfilesLoaded(profiles);
                }
            });
        }

        @Override
        public void onError(final ElvavoIQ p_iq) {
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    // The server's error reply is turned into a packet error and its description
                    // before delivery.
                    callback.onError(PacketErrorUtils.toPacketError(p_iq), PacketErrorUtils.getErrorDescription(p_iq));
                }
            });
        }
    }


    /**
     * Load the suggested profiles stored locally to generate user profile list
     *
     * @return List of profiles
     */
    private List<IM800UserProfile> getLocalUserProfiles() {
        // Stays empty when the cursor is null, closed or holds no rows, so callers always get a
        // list.
        List<IM800UserProfile> profiles = new ArrayList<IM800UserProfile>();
        // Rows come back ordered by their sequence column in ascending order, and that order is
        // kept in the returned list.
        Cursor cursor = QueryHelper.querySuggestedProfiles(null, null, "sequence ASC", null);
        if (cursor != null && !cursor.isClosed()) {
            if (cursor.moveToFirst()) {
                // Looked up once and shared by every profile built in the loop.
                URI fileServerUri = DatabaseObjectFactory.UserProfileDao.getFileServerUri();
                do {
                    // A fresh object per row, because each one is kept in the list after the
                    // cursor moves on.
                    SuggestedProfile suggestedProfile = DatabaseObjectFactory.newSuggestedProfile();
                    suggestedProfile.loadFromCursor(cursor);

                    // The block flag for suggested profiles comes from the user profile DAO, keyed
                    // by the row's JID.
                    boolean blockStatus = DatabaseObjectFactory.UserProfileDao.isBlocked(suggestedProfile.getJid());
                    profiles.add(new M800UserProfileImpl(suggestedProfile, fileServerUri, blockStatus));
                } while (cursor.moveToNext());
            }

            // Close cursor
            cursor.close();
        }

        return profiles;
    }

    /**
     * Returns the connection's search handler, or null when ConnectionManager.getInstance throws
     * or returns null. Callers report null as NETWORK_NOT_AVAILABLE.
     */
    private UserSearchHandler getConnect() {
        ConnectionManager mgr = null;
        try {
            mgr = ConnectionManager.getInstance();
        } catch (Exception e) {
            // do nothing
        }

        if (mgr != null) {
            return mgr.asMassMarket();
        } else {
            return null;
        }
    }


    /**
     * Receives updateProfile's server reply. It keeps the requested ID so that, among the returned
     * entries, only the one for that ID is used.
     */
    private class ProfileQueryHandler implements ElvavoIQCallback {
        /**
         * Set only when a returned entry matches the requested ID, and left null otherwise.
         */
        private IM800UserProfile profile = null;
        private boolean found = false;
        private String username;
        private UpdateCallback callback;

        public ProfileQueryHandler(String username, UpdateCallback callback) {
            this.username = username;
            this.callback = callback;
        }

        @Override
        public void onSuccess(String messageId, ElvavoIQ response) {
            // If the reply is not a ManagementResponseIQ or cannot be read, the exception is
            // swallowed and the payload stays null. The caller then gets onResult with a null
            // profile and false, not onFailure.
            MUMSGetUserProfileResponse iqPayload = null;
            try {
                ManagementResponseIQ managementIQ = (ManagementResponseIQ) response;
                iqPayload = managementIQ.readAs(MUMSGetUserProfileResponse.class);
            } catch (Exception e) {
                // Do nothing
            }
            if (iqPayload != null && iqPayload.getQueryResponses() != null) {
                for (MUMSProfileQueryResponse queryResponse : iqPayload.getQueryResponses()) {
                    UserProfile userProfile = new UserProfile();
                    userProfile.putAttributes(queryResponse.getAttributes());
                    // Example: username "1234" and carrier "c1" give "1234@c1". Only an entry
                    // whose JID equals the requested ID is used, and the break keeps the first
                    // such entry.
                    String jid = queryResponse.getUsername() + "@" + queryResponse.getCarrierName();
                    if (jid.equals(username)) {
                        URI fileServerUri = DatabaseObjectFactory.UserProfileDao.getFileServerUri();
                        // Unlike the PIN and phone searches, the profile is not written to the
                        // database here.
                        profile = new M800UserProfileImpl(jid, userProfile, fileServerUri);
                        break;
                    }
                }
            }
            // found is computed only when a profile matched, so it is false whenever the profile
            // is null.
            if (profile != null) {
                // Whether the user is a local contact
                found = PhoneNumberHelper.isContact(username);
            }

            // The result, including a null profile, is delivered through onResult. onFailure is
            // used only for error replies.
            if (callback != null) {
                ServiceExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(username, profile, found);
                    }
                });
            }
        }

        @Override
        public void onError(final ElvavoIQ response) {
            if (callback != null) {
                ServiceExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(username, PacketErrorUtils.toPacketError(response), PacketErrorUtils.getErrorDescription(response));
                    }
                });
            }
        }
    }

    /**
     * Receives the reply to changeBlockStatus' PIN search and stores the user it finds in the
     * database. The callback is never null because of that method's early return.
     */
    private class FindByPinHandler implements ElvavoIQCallback {
        private IM800UserProfile profile;
        private boolean isFriend = false;
        private String pin;
        private BlockCallback callback;

        public FindByPinHandler(String pin, BlockCallback callback) {
            this.pin = pin;
            this.callback = callback;
        }

        @Override
        public void onSuccess(String p_message_id, ElvavoIQ p_iq) {
            // The reply is expected to carry a single-user search response, and a null reply is
            // reported as UNDEFINED below.
            PayloadIQ<MUSSFindSingleUserResponse> payloadIQ = (PayloadIQ) p_iq;

            if (payloadIQ != null) {

                UserDetails user = payloadIQ.getPayload().getResult();

                // A null result or an empty attribute collection leaves the profile null and
                // isFriend false, and these values are still sent through onResult.
                if (user != null) {
                    Collection<MUMSAttribute> attrs = user.getAttributes();
                    if (attrs != null && attrs.size() > 0) {
                        String jid = user.getUsername() + "@" + user.getCarrierName();
                        UserProfile userProfile = new UserProfile();
                        userProfile.putAttributes(attrs);
                        ObjectContext objectContext = new ObjectContext();
                        // saveUserProfile registers the profile with the context, and saveAll
                        // writes it out, so the user is stored before the callback runs.
                        DatabaseObjectFactory.UserProfileDao.saveUserProfile(jid, userProfile, objectContext);
                        objectContext.saveAll();

                        final URI fileServerUri = DatabaseObjectFactory.UserProfileDao.getFileServerUri();
                        // The server's friend flag becomes the third value passed to onResult.
                        isFriend = user.isFriend();
                        profile = new M800UserProfileImpl(jid, userProfile, fileServerUri);
                    }

                }

                ServiceExecutor.postToMainThread(new Runnable() {

                    @Override
                    public void run() {
                        callback.onResult(pin, profile, isFriend);
                    }

                });
            } else {
                // A null reply yields an UNDEFINED failure instead of a result.
                ServiceExecutor.postToMainThread(new Runnable() {

                    @Override
                    public void run() {
                        callback.onFailure(pin, M800PacketError.UNDEFINED, M800PacketError.UNDEFINED.getDescription());
                    }
                });

            }
        }

        @Override
        public void onError(final ElvavoIQ p_iq) {
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    // An error reply from the server is reported with its converted packet error
                    // and description.
                    callback.onFailure(pin, PacketErrorUtils.toPacketError(p_iq), PacketErrorUtils.getErrorDescription(p_iq));
                }
            });
        }
    }

    /**
     * Receives the reply to queryBlockStatus' phone search. It works like FindByPinHandler, except
     * that the callback may be null here, so every post is guarded. The stored phone number is the
     * normalized form built before sending.
     */
    private class FindByPhoneHandler implements ElvavoIQCallback {
        private IM800UserProfile profile = null;
        private boolean isFriend = false;
        private String phoneNumber;
        private FetchCallback callback;

        public FindByPhoneHandler(String phoneNumber, FetchCallback callback) {
            this.phoneNumber = phoneNumber;
            this.callback = callback;
        }

        @Override
        public void onSuccess(String messageId, ElvavoIQ response) {
            // A null reply falls through to the UNDEFINED failure below.
            PayloadIQ<MUSSFindSingleUserResponse> payloadIQ = (PayloadIQ) response;
            if (payloadIQ != null) {
                UserDetails user = payloadIQ.getPayload().getResult();
                if (user != null) {
                    Collection<MUMSAttribute> attrs = user.getAttributes();
                    // A user with no attributes is treated as not found: the profile stays null
                    // and isFriend stays false.
                    if (attrs != null && attrs.size() > 0) {
                        String jid = user.getUsername() + "@" + user.getCarrierName();
                        UserProfile userProfile = new UserProfile();
                        userProfile.putAttributes(attrs);
                        ObjectContext objectContext = new ObjectContext();
                        // The found user is stored through the shared context, and saveAll writes
                        // it before the result is posted.
                        DatabaseObjectFactory.UserProfileDao.saveUserProfile(jid, userProfile, objectContext);
                        objectContext.saveAll();

                        final URI fileServerUri = DatabaseObjectFactory.UserProfileDao.getFileServerUri();
                        isFriend = user.isFriend();
                        profile = new M800UserProfileImpl(jid, userProfile, fileServerUri);
                    }
                }

                // A lookup that finds nobody still reports through onResult, with a null profile
                // and false.
                if (callback != null) {
                    ServiceExecutor.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(phoneNumber, profile, isFriend);
                        }
                    });
                }
            } else if (callback != null) {
                // Only a null reply reaches this branch, and it has no server error to convert, so
                // UNDEFINED is used.
                ServiceExecutor.postToMainThread(new Runnable() {

                    @Override
                    public void run() {
                        callback.onFailure(phoneNumber, M800PacketError.UNDEFINED,
                                M800PacketError.UNDEFINED.getDescription());
                    }
                });

            }
        }

        @Override
        public void onError(final ElvavoIQ response) {
            // Server error replies are converted into a packet error and its description, and
            // skipped when there is no callback.
            if (callback != null) {
                ServiceExecutor.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(phoneNumber, PacketErrorUtils.toPacketError(response), PacketErrorUtils.getErrorDescription(response));
                    }
                });
            }
        }
    }
}
