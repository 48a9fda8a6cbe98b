/*
 * Keeps the SDK's connection to the IM server and turns server traffic into callbacks and local
 * broadcasts. The constructor writes app credentials and the sign-up server endpoints into
 * ElvavoDatabase settings, then builds an ElvavoConnectMassMarketImpl that the contact manager
 * also uses. Public calls such as signup, updatePushToken, connect and goOnline rebuild that
 * connection through initConnection when disconnect has nulled it, then send requests whose IQ
 * replies become a JSON map or an M800Error for a ResultListener; wrapCallback adapts that
 * listener to an M800ManagementCallback. Connection events come in through the inner
 * ConnectionListener and push notifications through RemoteNotificationListener; both fan out to
 * listeners on the main thread. clearAllUserData disconnects, wipes the database and builds a
 * fresh connection.
 */
package com.m800.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.common.collect.Sets;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800Error.M800ErrorCode;
import com.m800.sdk.M800Error.M800ErrorDomain;
import com.m800.sdk.M800SDK;
import com.m800.sdk.contact.impl.ContactManagerImpl;
import com.m800.sdk.credit.IM800CreditManager;
import com.m800.sdk.credit.impl.CreditManagerImpl;
import com.m800.sdk.rate.impl.RateManagerImpl;
import com.m800.sdk.setting.impl.M800UserPreferenceImpl;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.Channel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.channel.packet.ManagementResponseIQ;
import com.elvavo.connect.impl.ConnectionConfiguration;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.connect.impl.ElvavoConnectMassMarketImpl;
import com.elvavo.connect.object.ConnectionStateListener;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.AppDatabase;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.json.JsonMapper;
import com.elvavo.management.messages.dto.MUMSVersionUpgrade;
import com.elvavo.notification.ElvavoPushNotificationType;
import com.elvavo.notification.NotificationFilter;
import com.elvavo.notification.PushNotification;
import com.elvavo.notification.VersionUpgradeListener;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.ServiceExecutor;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/*
* Specified a class responsible for the communication with IM server.
* */
public class WhiteLabelManagementImpl implements IM800Management,
        ResultCallbacks {

    private final SdkCore sdk;
    /**
     * Copy-on-write set, so the loops in posted runnables iterate a snapshot and do not throw
     * ConcurrentModificationException when listeners are added or removed at the same time.
     */
    private final Set<M800NotificationListener> notificationListeners;

    private final SDKManagementServer server;

    /**
     * True only when the server is Development; it selects the V2 sign-up calls
     * (signUpWithSdkVerification and signUpBySdk) instead of the validation-code and plain signUp
     * calls.
     */
    private final boolean testingSignUpV2;

    /**
     * Becomes null after disconnect. Every method here that sends through it either rebuilds it
     * with initConnection or, like goOffline and onApplicationPause, skips the work when it is
     * null.
     */
    private ElvavoConnectMassMarketImpl connection;
    /**
     * Kept in fields so that disconnect can remove the same listener objects that initConnection
     * registered.
     */
    private ConnectionListener connectionListener = new ConnectionListener();
    private RemoteNotificationListener pushListener = new RemoteNotificationListener();

    private final Set<M800ManagementConnectionListener> connectionListeners;

    /**
     * Bound to the application's main looper. Connection, notification and credit callbacks are
     * posted here, while postResult and postError use the SDK's own main handler.
     */
    private final Handler mainHandler;

    /**
     * Both collections and the handler are set before initConnection runs, because the listeners
     * that initConnection registers post through them. testingSignUpV2 is derived from server
     * before the connection is built.
     */
    WhiteLabelManagementImpl(final SdkCore sdk, final SDKManagementServer server) {
        ElvavoLog.debug("WhiteLabelManagement", "WhiteLabelManagementImpl");
        this.sdk = sdk;
        notificationListeners = Sets.newCopyOnWriteArraySet();
        connectionListeners = Sets.newCopyOnWriteArraySet();
        mainHandler = new Handler(sdk.getAppContext().getMainLooper());
        this.server = server;

        testingSignUpV2 = this.server == SDKManagementServer.Development;
        ElvavoLog.debug("WhiteLabelManagement", "isTestingSignUpV2 = " + testingSignUpV2);

        initConnection();
        // Marked only after the connection exists, so the flag is raised once per construction of
        // this manager.
        ElvavoDatabase.ServerSettings.freshStartup.set(true);
    }

    /**
     * Saves credentials, registration data and the XMPP and HTTPS sign-up endpoints into config
     * and settings, then creates a new connection from config. It registers the connection and
     * push listeners and hands the same connection to the contact manager. The connection is
     * created with push, compression and the enabled flag switched off and secure mode switched
     * on.
     */
    private void initConnection() {
        ConnectionConfiguration config = new ConnectionConfiguration(sdk.getAppContext());
        // The debug level is reset to 2 on every call, including the rebuilds after disconnect and
        // clearAllUserData.
        ElvavoDatabase.SdkSettings.debugLevel.set(2);

        ElvavoLog.verbose(ElvavoDatabase.SdkSettings.debugLevel.get());
        config.saveApplicationCredentials(sdk.applicationVersion, sdk.applicationIdentifier,
                sdk.applicationKey);

        config.saveRegistration(sdk.developerKey, sdk.capabilities, sdk.developerKeyBackup,
                sdk.carrier, sdk.capabilitiesSignature);
        config.setPushEnabled(false);
        config.setSecureMode(true);
        config.setEnabled(false);
        config.setCompressionEnabled(false);
        config.setRosterDisabled(false);
        // The backup port settings take the same port as the primary, both here for XMPP and below
        // for HTTPS, because the server object supplies one port per protocol.
        ElvavoDatabase.SdkSettings.signupServer.set(server.getXmppHost());
        ElvavoDatabase.SdkSettings.signupServerBk.set(server.getXmppBackupHost());
        ElvavoDatabase.SdkSettings.signupServerPort.set(server.getXmppPort());
        ElvavoDatabase.SdkSettings.signupServerPortBk.set(server.getXmppPort());
        ElvavoDatabase.SdkSettings.signupServerTlsEnabled.set(server.isEnableTLS());

        ElvavoLog.debug("WhiteLabelManagement", "XMPP sign up Server " + server.getXmppHost() + ":"
                + server.getXmppPort());

        ElvavoDatabase.SdkSettings.httpsSignupServer.set(server.getHttpHost());
        ElvavoDatabase.SdkSettings.httpsSignupServerPort.set(server.getHttpPort());
        ElvavoDatabase.SdkSettings.httpsSignupServerBk.set(server.getHttpBackupHost());
        ElvavoDatabase.SdkSettings.httpsSignupServerPortBk.set(server.getHttpPort());

        ElvavoLog.debug("WhiteLabelManagement", "HTTP sign up server " + server.getHttpHost() + ":"
                + server.getHttpPort());

        // A new connection object is created on each call, so the contact manager must be
        // re-attached below to keep it on the current connection.
        connection = new ElvavoConnectMassMarketImpl(config);

        connection.addConnectionListener(connectionListener);
        connection.addNotificationListener(pushListener);
        ContactManagerImpl contactManagerImpl = (ContactManagerImpl) ContactManagerImpl.getInstance(sdk.getAppContext());
        contactManagerImpl.attachConnection(connection);
    }

    public String getUserName() {
        return ElvavoDatabase.UserSettings.getUserId();
    }

    /**
     * Builds the JID from the stored user id and the carrier domain; for example, user id "u1" and
     * carrier "c1" give "u1@c1".
     */
    String getJid() {

        return this.getUserName() + "@" + this.getDomain();

    }

    String getPassword() {
        return ElvavoDatabase.UserSettings.getCountryCallingCode();
    }

    String getAccountId() {
        return sdk.getAccountManager().getUserId();
    }

    String getDeviceToken() {
        return ElvavoDatabase.UserSettings.getPassword();
    }

    /**
     * TextUtils.isEmpty treats null as empty, so the user counts as signed up only when the user
     * id, token and password are all stored and non-empty. The sign-up paths use this to refuse a
     * second sign-up with a Redundant error.
     */
    boolean isSignedUp() {
        String auth_token = ElvavoDatabase.UserSettings.getToken();
        String username = ElvavoDatabase.UserSettings.getUserId();
        String password = ElvavoDatabase.UserSettings.getPassword();

        return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(auth_token) && !TextUtils.isEmpty(password);
    }

    /**
     * The domain is the carrier value held in SDK settings, not a value supplied by the server
     * object.
     */
    public String getDomain() {
        return ElvavoDatabase.SdkSettings.carrier.get();

    }

    /**
     * Does nothing for a null listener. Otherwise it runs onResult later on the SDK main handler
     * and catches any exception the listener throws, so one bad callback is logged instead of
     * escaping into the handler's looper.
     */
    private void postResult(final Map<String, Object> result, final ResultListener listener) {
        if (listener != null) {
            sdk.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                   try {
                       listener.onResult(result);
                   } catch (Exception e) {
                       ElvavoLog.errorWithThrowable("WhiteLabelManagement", "Throw exception from callback.", e);;
                   }
                }
            });
        }
    }

    /**
     * Mirrors postResult for failures: it builds an M800Error from the code, domain and reason on
     * the main thread and logs any exception the listener throws.
     */
    private void postError(final int code, final String domain, final String reason, final ResultListener listener) {
        if (listener != null) {
            sdk.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        listener.onError(new M800Error(code, domain, reason));
                    } catch (Exception e) {
                        ElvavoLog.errorWithThrowable("WhiteLabelManagement", "Throw exception from callback.", e);;
                    }
                }
            });
        }
    }

    /**
     * Calls listener.onError synchronously on the caller's thread without a null check. The public
     * path always passes the non-null listener made by wrapCallback.
     */
    private void signupDeprecated(String sourceNetworkId, String displayName, String language, ResultListener listener) {
        ElvavoLog.verbose("WhiteLabelManagement", "signup Enter");
        ElvavoLog.debug("WhiteLabelManagement", "signup params: sourceNetworkId:"
                + sourceNetworkId + " displayName:" + displayName + " language:" + language);
        listener.onError(new M800Error(
                M800ErrorCode.IllegalArgument, "Method deprecated"));
        ElvavoLog.verbose("WhiteLabelManagement", "signup Exit");
    }

    /**
     * Shared by the five-argument signup. The IQ callback broadcasts SignupCompleted before
     * parsing the reply, and on failure it reports the packet error before broadcasting
     * SignupFailed. An already signed-up user gets a Redundant error synchronously and no request
     * is sent.
     */
    private void signupInternal(String displayName, String number, String regionCode, String regionCodeE164, String language, final ResultListener listener) {
        ElvavoLog.verbose("WhiteLabelManagement", "signup Enter");
        ElvavoLog.debug("WhiteLabelManagement", "signup params: userName:" + displayName + " phoneNumber:" + number
                + " regionCode:" + regionCode + " requestId:" + regionCodeE164 + " language:" + language);

        if (connection == null) {
            initConnection();
        }

        final ElvavoIQCallback callback = new ElvavoIQCallback() {
            @Override
            public void onSuccess(String packetId, ElvavoIQ packet) {
                ElvavoLog.verbose("WhiteLabelManagement", "Sign up completed");
                broadcastEvent(M800Event.M800NotificationManagementSignupCompleted);
                if (listener != null) {
                    handleIqResponse(packet, listener);
                }
            }

            @Override
            public void onError(ElvavoIQ packet) {
                ElvavoLog.verbose("WhiteLabelManagement", "Sign up error");
                reportPacketError(packet, listener);
                broadcastEvent(M800Event.M800NotificationManagementSignupFailed);

            }
        };

        if (!isSignedUp()) {

            // The language code is parsed back into an M800Language. A code that fromCode cannot
            // map, which yields null, falls back to English, so the stored preference never
            // becomes null here.
            M800UserPreferenceImpl userPreference = (M800UserPreferenceImpl) M800SDK.getInstance().getUserPreference();
            if (userPreference != null) {
                M800Language parsedLanguage = M800Language.fromCode(language);
                userPreference.setLanguage(parsedLanguage == null ? M800Language.M800LanguageEnglish : parsedLanguage);
            }

            // Only the Development server takes the SDK-verification flow; every other server uses
            // validation-code sign-up.
            if (testingSignUpV2) {
                connection.signUpWithSdkVerification(number, regionCode, regionCodeE164, displayName, language, callback);
            } else {
                connection.signUpWithValidationCode(number, regionCode, regionCodeE164, displayName, language, callback);
            }
        } else {
            listener.onError(new M800Error(M800ErrorCode.Redundant.ordinal(),
                    "User has sign up already. Please do clear user data before sign up."));
        }
        ElvavoLog.verbose("WhiteLabelManagement", "signup Exit");
    }

    /**
     * Requires a non-null type and a non-empty token; otherwise the listener receives
     * IllegalArgument synchronously and nothing is sent. The user id is normalised as a JID before
     * it goes out with the token.
     */
    private void updatePushTokenInternal(String token, PushType type, final ResultListener listener) {
        ElvavoLog.verbose("WhiteLabelManagement", "updatePushToken Enter");
        String pushType = null;

        if (type != null && !TextUtils.isEmpty(token)) {
            String userName = ElvavoStringUtils.normalizeJid(ElvavoDatabase.UserSettings.getUserId());

            // JPUSH and GCM map to their names. Any other type leaves pushType null and is still
            // sent.
            if (type == PushType.JPUSH) {
                pushType = "JPUSH";
            } else if (type == PushType.GCM) {
                pushType = "GCM";
            }

            if (connection == null) {
                initConnection();
            }

            connection.updatePushToken(userName, token, pushType, new ElvavoIQCallback() {
                @Override
                public void onSuccess(String packetId, ElvavoIQ packet) {
                    ElvavoLog.verbose("WhiteLabelManagement", "Update PushToken Completed");
                    handleIqResponse(packet, listener);
                }

                @Override
                public void onError(ElvavoIQ packet) {
                    ElvavoLog.verbose("WhiteLabelManagement", "Update PushToken Failed");
                    reportPacketError(packet, listener);
                }
            });

            ElvavoLog.verbose("WhiteLabelManagement", "updatePushToken Exit");
        } else {
            listener.onError(new M800Error(M800ErrorCode.IllegalArgument,
                    "Push type or token is empty!"));
        }
    }


    /**
     * Removes both listeners before dispose, so events raised while the connection shuts down no
     * longer reach this manager. Nulling the field makes the next call that needs a connection
     * build a new one.
     */
    @Override
    public void disconnect() {
        ElvavoLog.verbose("WhiteLabelManagement", "disconnect Enter");
        if (connection != null) {
            connection.removeConnectionListener(connectionListener);
            connection.removeNotificationListener(pushListener);
            connection.dispose();
            connection = null;
        }
        ElvavoLog.verbose("WhiteLabelManagement", "disconnect Exit");
    }

    @Override
    public boolean isConnected() {
        // Reports false when there is no connection object, without building one.
        return connection != null && connection.isConnected();
    }

    @Override
    public void goOnline() {
        ElvavoLog.verbose("WhiteLabelManagement", "goOnline Enter");
        ElvavoPresence presence = new ElvavoPresence();

        if (connection == null) {
            initConnection();
        }
        connection.sendPresence(presence);
        ElvavoLog.verbose("WhiteLabelManagement", "goOnline Exit");
    }

    /**
     * Sends an available presence with the status string stored as the packet id. A missing
     * connection is rebuilt first.
     */
    @Override
    public void goOnline(String status) {
        ElvavoLog.verbose("WhiteLabelManagement", "goOnine(status) Enter");
        ElvavoPresence presence = new ElvavoPresence();
        presence.setPresenceType(ElvavoPresence.Type.available);
        presence.setPacketId(status);

        if (connection == null) {
            initConnection();
        }
        connection.sendPresence(presence);
        ElvavoLog.verbose("WhiteLabelManagement", "goOnline(status) Exit");
    }

    /**
     * Unlike goOnline, this never rebuilds the connection; with no connection it sends nothing.
     */
    @Override
    public void goOffline() {
        ElvavoLog.verbose("WhiteLabelManagement", "goOffline Enter");
        if (connection != null) {
            ElvavoPresence presence = new ElvavoPresence();
            presence.setPresenceType(ElvavoPresence.Type.unavailable);
            connection.sendPresence(presence);
        }

        ElvavoLog.verbose("WhiteLabelManagement", "goOffline Exit");
    }

    /**
     * Maps isConnected onto two states only, so no intermediate connecting state is ever reported.
     */
    @Override
    public M800ManagementConnectionState getConnectionState() {
        return isConnected() ? M800ManagementConnectionState.M800ManagementConnectionConnected : M800ManagementConnectionState.M800ManagementConnectionDisconnected;
    }

    @Override
    public void addNotificationListener(M800NotificationListener listener) {
        ElvavoLog.verbose("WhiteLabelManagement", "addNotificationListener Enter");
        // An instance already in the set is not added again, so each listener gets one onMessage
        // per notification.
        if (!notificationListeners.contains(listener)) {
            notificationListeners.add(listener);
            ElvavoLog.verbose("WhiteLabelManagement", "addNotificationListener Completed");
        }
        ElvavoLog.verbose("WhiteLabelManagement", "addNotificationListener Exit");
    }

    @Override
    public void removeNotificationListener(M800NotificationListener listener) {
        ElvavoLog.verbose("WhiteLabelManagement", "removeNotificationListener Enter");
        notificationListeners.remove(listener);
        ElvavoLog.verbose("WhiteLabelManagement", "removeNotificationListener Completed");
        ElvavoLog.verbose("WhiteLabelManagement", "removeNotificationListener Exit");
    }

    /**
     * Each handled event first sends a local broadcast carrying the state ordinal, then posts a
     * loop over connectionListeners to the main thread. The synchronized block covers only the
     * post. The loop runs later without the lock and iterates the copy-on-write snapshot.
     */
    private class ConnectionListener implements ConnectionStateListener {

        @Override
        public void onDisconnected() {
            broadcastEventWithState(M800Event.M800NotificationManagementConnectionChanged,
                    M800ManagementConnectionState.M800ManagementConnectionDisconnected.ordinal(),
                    null, null);

            synchronized (connectionListeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Plain disconnects report error code None with an empty reason, so
                        // needKickUserForError returns false for them.
                        for (M800ManagementConnectionListener listener : connectionListeners) {
                            listener.onDisconnectedFromM800(new M800Error(M800ErrorCode.None,
                                    ""));
                        }
                    }
                });
            }
        }

        @Override
        public void onError(final String detail) {
            broadcastEventWithState(M800Event.M800NotificationManagementConnectionChanged,
                    M800ManagementConnectionState.M800ManagementConnectionDisconnected.ordinal(),
                    null, detail);

            synchronized (connectionListeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The error detail from the connection becomes both the broadcast's error
                        // extra and the reason of the M800Error.
                        for (M800ManagementConnectionListener listener : connectionListeners) {
                            listener.onDisconnectedFromM800(new M800Error(M800ErrorCode.None,
                                    detail));
                        }
                    }
                });
            }
        }

        @Override
        public void onErrorCode(int errorCode) {

        }

        @Override
        public void onConnected() {
            broadcastEventWithState(M800Event.M800NotificationManagementConnectionChanged,
                    M800ManagementConnectionState.M800ManagementConnectionConnected.ordinal(), null,
                    null);

            synchronized (connectionListeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (M800ManagementConnectionListener listener : connectionListeners) {
                            listener.onConnectedToM800();
                        }
                    }
                });
            }
        }

        @Override
        public void onConnectFailed(String reason) {

        }

        /**
         * Clears the cached rate table before announcing the connection. Since onConnected
         * announces the same state, listeners can receive onConnectedToM800 for both the connect
         * and the authentication.
         */
        @Override
        public void onAuthenticated(String jid) {
            RateManagerImpl.clearRateTable();
            broadcastEventWithState(M800Event.M800NotificationManagementConnectionChanged,
                    M800ManagementConnectionState.M800ManagementConnectionConnected.ordinal(), null,
                    null);

            synchronized (connectionListeners) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (M800ManagementConnectionListener listener : connectionListeners) {
                            listener.onConnectedToM800();
                        }
                    }
                });
            }
        }

        @Override
        public void onChannelError(ElvavoError error, String message) {
            // Only STREAM_NO_AUTHORIZED is handled, and other channel errors produce nothing. The
            // code NotAuthorized in the Connect domain is exactly the pair that
            // needKickUserForError tests for.
            if (error.equals(ElvavoError.STREAM_NO_AUTHORIZED)) {
                broadcastEvent(M800Event.M800NotificationNotAuthorized);
                synchronized (connectionListeners) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (M800ManagementConnectionListener listener : connectionListeners) {
                                listener.onDisconnectedFromM800(new M800Error(M800ErrorCode.NotAuthorized.ordinal(),
                                        M800ErrorDomain.Connect.name(),
                                        "Not authorized user, please clear user data and sign-up again!"));
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onAllocationUpdated() {
            broadcastEvent(M800Event.M800NotificationRealtimeResourceUpdated);
        }
    }

    /**
     * Adapts push delivery to this manager: the value returned by matches is the consumed flag
     * from handleRemoteNotification.
     */
    private class RemoteNotificationListener implements NotificationFilter {

        @Override
        public boolean matches(PushNotification notification) {
            return handleRemoteNotification(sdk.getAppContext(), notification);
        }
    }


    /**
     * Routes a push by type and returns true only for incoming call, missed call, balance info,
     * friend request and friend accept. Call pushes are rewrapped as an Intent and passed to the
     * lifecycle handler. Balance info notifies credit listeners, and friend pushes are consumed
     * with no further action. All other types reach each registered notification listener on the
     * main thread and return false.
     */
    private boolean handleRemoteNotification(final Context context, final PushNotification notification) {
        ElvavoLog.debug("WhiteLabelManagement", "Received M800 remote notification:" + notification.getBundle());
        ElvavoPushNotificationType type = notification.getType();
        boolean consumed = false;
        Intent intent;
        switch (type) {
            case IncomingCall: {
                ElvavoLog.debug("WhiteLabelManagement", "received incoming call notification via IM push.");
                intent = new Intent();
                // The push bundle is copied into the Intent extras, and the action is the type's
                // broadcast action for this context.
                intent.putExtras(notification.getBundle());
                intent.setAction(ElvavoPushNotificationType.IncomingCall.getBroadCastAction(context));
                ((LifeCycleHandler) sdk.getLifeCycleManager()).processRemotePush(context, intent);
                consumed = true;
                break;
            }

            case MissedCall: {
                ElvavoLog.debug("WhiteLabelManagement", "received missed call notification via IM push.");
                intent = new Intent();
                intent.putExtras(notification.getBundle());
                intent.setAction(ElvavoPushNotificationType.MissedCall.getBroadCastAction(context));
                ((LifeCycleHandler) sdk.getLifeCycleManager()).processRemotePush(context, intent);
                consumed = true;
                break;
            }

            case BalanceInfo: {
                ElvavoLog.debug("WhiteLabelManagement", "received credit info notification via IM push.");
                notifyCreditUpdate();
                consumed = true;
                break;
            }

            case IncomingFriendRequest:
            case AddFriendAccept:{
                ElvavoLog.debug("WhiteLabelManagement", "received add friend request notification via IM push.");
                consumed = true;
                break;
            }

            // This case has no break, so after turning on auto-accept for contact requests it
            // falls through to default and the notification listeners still receive the push.
            case NewJoiner:
                ElvavoLog.debug("WhiteLabelManagement", "received new joiner request notification");
                sdk.getContactManager().setAutoAcceptRequests(true);

            default: {
                for (M800NotificationListener notificationListener : notificationListeners) {
                    final M800NotificationListener listener = notificationListener;

                    // Each listener gets its own posted runnable, so an exception in one listener
                    // is logged and does not stop the others.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onMessage(context, notification.getBundle());
                            } catch (Exception ex) {
                                ElvavoLog.errorWithThrowable("WhiteLabelManagement", "Exception caused by M800NotificationListener:" + listener, ex);
                            }
                        }
                    });
                }
            }
        }

        return consumed;
    }

    /**
     * Copies the credit manager's listeners into a new HashSet before posting, so changes made to
     * that list after this point do not affect this delivery. Nothing is posted when there is no
     * credit manager or no listener.
     */
    private void notifyCreditUpdate() {
        final IM800CreditManager creditManager = sdk.getCreditManager();
        if (creditManager != null) {
            final Set<IM800CreditManager.CreditListener> listeners = new HashSet<>(((CreditManagerImpl)creditManager).getListeners());
            if (!listeners.isEmpty()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (IM800CreditManager.CreditListener listener : listeners) {
                            listener.onCreditChanged(creditManager);
                        }
                    }
                });
            }
        }
    }

    /**
     * Sends an in-process broadcast whose action comes from the event, with the current user id
     * under the username key. A null event is ignored.
     */
    private void broadcastEvent(final M800Event notification) {
        if (notification != null) {
            ElvavoLog.debug("WhiteLabelManagement", "<BroadcastNotification> " + notification.getAction(sdk.getAppContext()));
            Intent intent = new Intent(notification.getAction(sdk.getAppContext()));
            intent.putExtra("com.m800.sdk.notification.key.username", ElvavoDatabase.UserSettings.getUserId());

            LocalBroadcastManager.getInstance(sdk.getAppContext())
                    .sendBroadcast(intent);
        }
    }

    /**
     * Like broadcastEvent, but it also adds the state as an int, here a connection-state ordinal.
     * The data bundle and error string are added only when they are non-null, so receivers must
     * treat those keys as optional.
     */
    private void broadcastEventWithState(final M800Event notification, final int state, final Bundle bundle, final String error) {
        if (notification != null) {
            ElvavoLog.debug("WhiteLabelManagement", "<BroadcastNotification> " + notification.getAction(sdk.getAppContext()));
            Intent intent = new Intent(notification.getAction(sdk.getAppContext()));
            intent.putExtra("com.m800.sdk.notification.key.username", ElvavoDatabase.UserSettings.getUserId());
            intent.putExtra("com.m800.sdk.notification.key.state", state);
            if (bundle != null) {
                intent.putExtra("com.m800.sdk.notification.key.data", bundle);
            }

            if (error != null) {
                intent.putExtra("com.m800.sdk.notification.key.error", error);
            }

            LocalBroadcastManager.getInstance(sdk.getAppContext())
                    .sendBroadcast(intent);
        }
    }


    /**
     * Forwards the pause to an existing connection only and never creates one.
     */
    void onApplicationPause() {
        ElvavoLog.verbose("WhiteLabelManagement", "Enter ApplicationOnPause");
        if (connection != null) {
            connection.onAppPause();
        }
        ElvavoLog.verbose("WhiteLabelManagement", "ApplicationOnPause Completed");
    }

    /**
     * Rebuilds the connection if needed, because onAppResume must be called on a live connection
     * object.
     */
    void onApplicationResume(Context context) {
        ElvavoLog.verbose("WhiteLabelManagement", "Enter ApplicationOnResume");

        if (connection == null) {
            initConnection();
        }
        connection.onAppResume(context);
        ElvavoLog.verbose("WhiteLabelManagement", "ApplicationOnResume Completed");
    }

    @Override
    @Deprecated
    public void signup(String sourceNetworkId, String displayName, M800Language language,
                       M800ManagementCallback callback) {
        // The deprecated signup always fails with IllegalArgument through signupDeprecated and
        // sends nothing.
        signupDeprecated(sourceNetworkId, displayName, languageCode(language), wrapCallback(callback));
    }

    @Override
    public void signup(String displayName, String number, String regionCode, String regionCodeE164, M800Language language,
                       M800ManagementCallback callback) {
        signupInternal(displayName, number, regionCode, regionCodeE164, languageCode(language), wrapCallback(callback));
    }

    /**
     * Differs from signupInternal in three ways. It stores the given language directly, calls
     * signUpBySdk or signUp, and checks their return code. A code other than NO_ERROR gives the
     * listener a Cancel error synchronously, in addition to whatever the IQ callback may later
     * report.
     */
    @Override
    public void signup(String displayName, String number, String regionCode, M800Language language,
            final M800ManagementCallback callback) {
        ElvavoLog.verbose("WhiteLabelManagement", "signup Enter");
        ElvavoLog.debug("WhiteLabelManagement", "signup params: displayName:" + displayName + " phoneNumber:" + number
                + " regionCode:" + regionCode + " language:" + language);
        // A null language throws NullPointerException in languageCode's switch before anything is
        // sent.
        final String lang = languageCode(language);
        if (connection == null) {
            initConnection();
        }
        final ResultListener listener = wrapCallback(callback);

        if (!isSignedUp()) {
            M800UserPreferenceImpl userPreference = (M800UserPreferenceImpl) M800SDK.getInstance().getUserPreference();
            if (userPreference != null) {
                userPreference.setLanguage(language);
            }

            final ElvavoIQCallback elvavoIQCallback = new ElvavoIQCallback() {
                @Override
                public void onSuccess(String packetId, ElvavoIQ packet) {
                    ElvavoLog.verbose("WhiteLabelManagement", "Sign up completed");
                    broadcastEvent(M800Event.M800NotificationManagementSignupCompleted);
                    handleIqResponse(packet, listener);
                }

                @Override
                public void onError(ElvavoIQ packet) {
                    ElvavoLog.verbose("WhiteLabelManagement", "Sign up error");
                    reportPacketError(packet, listener);
                    broadcastEvent(M800Event.M800NotificationManagementSignupFailed);

                }
            };

            int result = testingSignUpV2 ?
                    connection.signUpBySdk(number, regionCode, displayName, lang, elvavoIQCallback) :
                    connection.signUp(number, regionCode, displayName, lang, elvavoIQCallback);

            if (result != ElvavoError.NO_ERROR.code()) {
                listener.onError(new M800Error(M800ErrorCode.Cancel.ordinal(), "Failed to connect M800"));
            }
        } else {
            listener.onError(new M800Error(M800ErrorCode.Redundant.ordinal(),
                    "User has sign up already. Please do clear user data before sign up."));
        }
        ElvavoLog.verbose("WhiteLabelManagement", "signup Exit");
    }

    /**
     * Maps a language to the code sent to the server, for example Traditional Chinese to "zh" and
     * Simplified Chinese to "zh_cn". Values without a case keep the initial "en".
     */
    private static String languageCode(M800Language language) {
        String lang = "en";

        switch (language) {
            case M800LanguageEnglish:
                lang = "en";
                break;
            case M800LanguageEspanol:
                lang = "es";
                break;
            case M800LanguageTraditionalChinese:
                lang = "zh";
                break;
            case M800LanguageSimplifiedChinese:
                lang = "zh_cn";
                break;
            case M800LanguageFrench:
                lang = "fr";
                break;
            case M800LanguageJapanese:
                lang = "ja";
                break;
            case M800LanguageKorean:
                lang = "ko";
                break;
            case M800LanguageThai:
                lang = "th";
                break;
            case M800LanguageIndonesian:
                lang = "id";
                break;
            case M800LanguageVietnamese:
                lang = "vi";
                break;
            case M800LanguageArabic:
                lang = "ar";
                break;
            default:
                // Nothing to do.
        }
        return lang;
    }

    /**
     * Rebuilds the connection if needed, then reads the account's user name. It returns false
     * without connecting when the name is null. A true result means only that connection.connect
     * was called; it does not tell whether the connection came up.
     */
    @Override
    public boolean connect() {
        ElvavoLog.verbose("WhiteLabelManagement", "connect Enter");
        boolean result = true;

        if (connection == null) {
            initConnection();
        }

        String userName = connection.getAccount().getUsername();

        if (userName == null) {
            ElvavoLog.verbose("WhiteLabelManagement", "Connect failed, no user name!");
            result = false;
        } else {
            connection.connect(userName);
        }

        return result;
    }

    /**
     * Always completes with failure and IllegalArgument. callback must be non-null, since it is
     * used without a check.
     */
    @Override
    public void deactivateUser(final M800ManagementCallback callback) {
        ElvavoLog.debug("WhiteLabelManagement", "deactivateUser start");
        callback.complete(false,  new M800Error(M800ErrorCode.IllegalArgument,
                "Method deprecated"), null);
        ElvavoLog.verbose("WhiteLabelManagement", "deactivateUser Exit");
    }

    /**
     * Adapts a management callback to a ResultListener. The result map is dropped, so success
     * reaches the caller as complete(true, null, null). A null callback is tolerated and just
     * discards the outcome.
     */
    private ResultListener wrapCallback(final M800ManagementCallback callback) {
        return new ResultListener() {
            @Override
            public void onResult(Map<String, Object> data) {
                if (callback != null) {
                    callback.complete(true, null, null);
                }
            }

            @Override
            public void onError(M800Error error) {
                if (callback != null) {
                    callback.complete(false, error, null);
                }
            }
        };
    }

    @Override
    public void updatePushToken(String token, PushType type, final M800ManagementCallback callback) {
        updatePushTokenInternal(token, type, wrapCallback(callback));
    }

    /**
     * Additions and removals lock on the set, the same lock the connection events take while
     * posting their loops.
     */
    @Override
    public void addConnectionListener(M800ManagementConnectionListener listener) {
        synchronized (connectionListeners) {
            connectionListeners.add(listener);
        }
    }

    @Override
    public void removeConnectionListener(M800ManagementConnectionListener listener) {
        synchronized (connectionListeners) {
            connectionListeners.remove(listener);
        }
    }

    /**
     * True only for a NotAuthorized code in the Connect domain, the error that onChannelError
     * delivers for STREAM_NO_AUTHORIZED. A null error gives false.
     */
    @Override
    public boolean needKickUserForError(M800Error error) {
        boolean result = false;

        if (error != null) {
            result = error.getCode() == M800Error.M800ErrorCode.NotAuthorized.ordinal() &&
                    error.getDomain().equals(M800Error.M800ErrorDomain.Connect.name());
        }

        return result;
    }

    /**
     * Reads the token stored for the type. Other types, and null, return null.
     */
    @Override
    public String getUploadedPushToken(PushType type) {
        String pushToken = null;

        if (type == PushType.JPUSH) {
            pushToken = ElvavoDatabase.ServerSettings.jpushPushToken.get();
        } else if (type == PushType.GCM) {
            pushToken = ElvavoDatabase.ServerSettings.gcmPushToken.get();
        }

        return pushToken;
    }

    /**
     * Like the other deprecated methods below, this only logs and fails with IllegalArgument. The
     * callback must be non-null.
     */
    @Override
    @Deprecated
    public void validateNumber(String phoneNumber, String regionCode, String countryCode, String textingServer, M800ManagementCallback callback) {
        ElvavoLog.debug("WhiteLabelManagement", "validateNumber number=" + phoneNumber + " country=" + regionCode + " language=" + countryCode + " type=" + textingServer);

        callback.complete(false,  new M800Error(M800ErrorCode.IllegalArgument,
                "Method deprecated"), null);
        ElvavoLog.verbose("WhiteLabelManagement", "validateNumber Exit");
    }

    @Override
    @Deprecated
    public void signupAdditionIdentity(String phoneNumber, String regionCode, String countryCode,
                                       String language, boolean faxFlag, boolean voiceMail,
                                       M800ManagementCallback callback) {
        ElvavoLog.debug("WhiteLabelManagement", "signupAdditionIdentity number=" + phoneNumber + " countryCode=" + regionCode);
        callback.complete(false,  new M800Error(M800ErrorCode.IllegalArgument,
                "Method deprecated"), null);
        ElvavoLog.verbose("WhiteLabelManagement", "signupAdditionIdentity Exit");
    }

    @Override
    @Deprecated
    public void removeAdditionIdentity(String addOnId, String password, M800ManagementCallback callback) {
        ElvavoLog.debug("WhiteLabelManagement", "removeAdditionIdentity number=" + addOnId + " countryCode=" + password);
        callback.complete(false,  new M800Error(M800ErrorCode.IllegalArgument,
                "Method deprecated"), null);
        ElvavoLog.verbose("WhiteLabelManagement", "removeAdditionIdentity Exit");
    }
    
    @Override
    public void ignoreSystemVersionUpdate(int majorVersion, int minorVersion, int patchVersion) {
        // Stores the version through the static ConnectionManager, so the setting is not tied to
        // this manager's connection object.
        ConnectionManager.saveIgnoredVersionUpgrade(majorVersion, minorVersion, patchVersion, sdk.getAppContext());
    }

    /**
     * Installs a process-wide listener on the static ConnectionManager. It copies each upgrade
     * message into a SystemUpdateInfo and delivers it on the main thread through ServiceExecutor.
     */
    @Override
    public void setSystemVersionUpdateListener(final SystemUpdateListener listener) {
        // Passing null clears the upgrade listener.
        if (listener == null) {
            ConnectionManager.setVersionUpgradeListener(null);
        } else {
            ConnectionManager.setVersionUpgradeListener(new VersionUpgradeListener() {
                @Override
                public void onVersionUpgrade(MUMSVersionUpgrade data) {
                    final SystemUpdateInfo info = new SystemUpdateInfo();
                    info.setUpdateURL(data.getUpdateUrl());
                    info.setCritical(data.isCritical());
                    info.setReleaseNote(data.getReleaseNotes());
                    info.setMajorVersion(data.getMajor());
                    info.setMinorVersion(data.getMinor());
                    info.setPatchVersion(data.getPatch());


                    ServiceExecutor.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSystemUpdateReceived(info);
                        }
                    });
                }
            });
        }
    }

    /**
     * Order matters. disconnect detaches the listeners and disposes the old connection before the
     * realtime client stops and the database is reset. initConnection then writes credentials and
     * server settings into the fresh database and builds a new connection.
     */
    @Override
    public void clearAllUserData() {
        ElvavoLog.debug("WhiteLabelManagement", "clearAllUserData-Enter()");
        disconnect();

        sdk.stopRealtimeClient();

        AppDatabase.resetDatabase(sdk.getAppContext());

        initConnection();
        ElvavoLog.debug("WhiteLabelManagement", "clearAllUserData-Exit()");
    }

    /**
     * Copies the packet error's code, source and message into an M800Error posted to the listener.
     * Nothing happens for a null listener.
     */
    private void reportPacketError(ElvavoIQ packet, ResultListener listener) {
        if (listener != null) {
            ElvavoPacketError error = packet.getPacketError();
            postError(error.getCode(), error.getSource(), error.getMessage(), listener);
        }
    }

    /**
     * A reply that is not a ManagementResponseIQ becomes an INVALID_PACKET error in the Connect
     * domain that carries the packet XML. Otherwise the reply's JSON is read into a Map and posted
     * as the result.
     */
    private void handleIqResponse(ElvavoIQ packet, ResultListener listener) {
        if (listener != null) {
            if (packet instanceof ManagementResponseIQ == false) {
                postError(ElvavoError.INVALID_PACKET.code(), "Connect", "Response is not MUMS response:" + packet.toXML(), listener);
            } else {
                ManagementResponseIQ response = (ManagementResponseIQ) packet;

                // If the JSON cannot be parsed, the failure is logged and an INVALID_PACKET error
                // in the "Connect" domain is posted to the listener.
                try {
                    Map<String, Object> resultMap = JsonMapper.getObjectMapper().readValue(response.getJson(), Map.class);
                    postResult(resultMap, listener);
                } catch (Exception ex) {
                    ElvavoLog.debugWithThrowable("WhiteLabelManagement", "Failed to handle IQ response", ex);
                    postError(ElvavoError.INVALID_PACKET.code(), "Connect", "Failed to parse MUMS response", listener);
                }
            }
        }
    }

    /**
     * Returns the UNKNOWN code for a null packet and NETWORK_NOT_AVAILABLE when the channel is
     * missing or not connected. Otherwise it returns the result of sendIQ. It may rebuild the
     * connection object, but it never connects it, so after a rebuild the channel check usually
     * fails.
     */
    public int sendPacket(ElvavoIQ packet, ElvavoIQCallback callback) {
        int result = ElvavoError.UNKNOWN.code();
        if (packet != null) {
            if (connection == null) {
                initConnection();
            }

            Channel channel = connection.getChannel();
            if (channel != null && channel.isConnected()) {
                result = channel.sendIQ(packet, callback);;
            } else {
                ElvavoLog.error("WhiteLabelManagement", "Connection is not valid");
                result = ElvavoError.NETWORK_NOT_AVAILABLE.code();
            }
        }
        return result;
    }

}
