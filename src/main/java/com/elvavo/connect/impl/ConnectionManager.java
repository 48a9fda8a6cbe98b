/*
 * Owns the connection to the server and the operations that run over it. The channel is built
 * lazily from the account configuration and stored settings, and its connection events are passed
 * on to registered state listeners. The same object handles profile queries and updates, presence,
 * a preference read over HTTP, media upload and removal, version-upgrade delivery and system
 * broadcasts. Each new instance disposes the one before it and becomes the one returned by
 * getInstance. Most requests return an int code at once and report the outcome later through
 * callbacks. A fresh authentication triggers login and one-time sync steps, and pushed allocations
 * or VoIP setting changes force a throttled reconnect.
 */
package com.elvavo.connect.impl;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.m800.sdk.IM800Message;
import com.elvavo.ElvavoLog;
import com.elvavo.database.ElvavoDatabase.ContactSyncSettings;
import com.elvavo.account.ContactSyncTask;
import com.elvavo.channel.Channel;
import com.elvavo.channel.ChannelListener;
import com.elvavo.channel.ConnectionConfig;
import com.elvavo.channel.ConnectionListener;
import com.elvavo.channel.ServerEndpoint;
import com.elvavo.channel.PacketChannel;
import com.elvavo.channel.UserJid;
import com.elvavo.channel.packet.AllocationsGetIQ;
import com.elvavo.channel.packet.FileAllocateIQ;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ManagementRequestIQ;
import com.elvavo.channel.packet.ManagementResponseIQ;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.channel.packet.filetransfer.FileServerType;
import com.elvavo.channel.packet.filetransfer.FileShareResponse;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import com.elvavo.chat.GroupChatRoom;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.MessageElementFactory;
import com.elvavo.chat.MessageListener;
import com.elvavo.connect.ConnectionHost;
import com.elvavo.connect.ElvavoRoster;
import com.elvavo.connect.impl.ElvavoConnectMassMarketImpl.ClientPreference;
import com.elvavo.connect.object.ConnectionStateListener;
import com.elvavo.connect.object.ElvavoDataObject;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.connect.object.ElvavoPacketListener;
import com.elvavo.database.BlockedUserTable;
import com.elvavo.database.DatabaseRecord;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ElvavoTable;
import com.elvavo.database.ObjectContext;
import com.elvavo.database.SettingTable;
import com.elvavo.database.UserProfileTable;
import com.elvavo.filetransfer.FileServer;
import com.elvavo.filetransfer.FileTransferManager;
import com.elvavo.filetransfer.FileTransferSource;
import com.elvavo.filetransfer.FileUpload;
import com.elvavo.filetransfer.TransferCallback;
import com.elvavo.filetransfer.TransferListener;
import com.elvavo.management.messages.MUMSGetUserProfileRequest;
import com.elvavo.management.messages.MUMSGetUserProfileResponse;
import com.elvavo.management.messages.MUMSUpdateUserProfileRequest;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.management.messages.dto.MUMSProfileQuery;
import com.elvavo.management.messages.dto.MUMSProfileQueryResponse;
import com.elvavo.management.messages.dto.MUMSVersionUpgrade;
import com.elvavo.notification.NotificationFilter;
import com.elvavo.notification.PushNotification;
import com.elvavo.notification.VersionUpgradeListener;
import com.elvavo.roster.ElvavoRosterImpl;
import com.elvavo.roster.PresenceListener;
import com.elvavo.roster.RosterPresenceManager;
import com.elvavo.type.ElvavoError;
import com.elvavo.type.UserProfile;
import com.elvavo.utils.AesCrypto;
import com.elvavo.utils.ExecutorTask;
import com.elvavo.utils.ElvavoNetworkUtil;
import com.elvavo.utils.ElvavoStringUtils;
import com.elvavo.utils.ServiceExecutor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * Acts as a Binder, receives channel connection events, and serves as the connection host for the
 * roster, file transfer and upload components it builds. Subclasses that are
 * ElvavoConnectMassMarketImpl get extra login steps in onAuthenticated.
 */
public class ConnectionManager extends Binder implements ConnectionListener, ChannelListener, ConnectionHost {

    /**
     * The only valid instance
     */
    private static ConnectionManager instance = null;

    /**
     * The connection to ELVAVO server
     */
    private Channel channel = null;
    /**
     * Source of the device id, keys, server addresses and the Context. dispose sets it to null,
     * and after that getContext and getAccount return null.
     */
    private ConnectionConfiguration config;

    /**
     * Tracks foreground and background state. The connection callbacks ask it to start
     * reconnection, and forceReconnect asks it to schedule a disconnection when the user is not
     * active. dispose sets it to null.
     */
    protected ApplicationDaemon appStateManager;

    /**
     * These three are all null when the configuration disables the roster. createChannel and
     * onAuthenticated check for null before using them, and getPresenceStorage can return null.
     */
    protected final ElvavoRosterImpl roster;
    protected final PresenceListener presenceHandler;
    protected final RosterPresenceManager presenceStorage;
    /**
     * Reconnection driver. forceReconnect calls forceReconnection on it, and dispose cancels it
     * and drops the reference.
     */
    protected ReconnectionManager heartbeat;
    protected final FileTransferManager fileTransferManager;
    protected final FileUpload fileUpload;

    /**
     * A copy-on-write set, so it can be iterated while listeners are added or removed. Outside
     * callers only get an unmodifiable view of it.
     */
    private Set<NotificationFilter> notificationListeners = Sets.newCopyOnWriteArraySet();

    /**
     * Registered on the Setting table in the constructor and removed in dispose. It holds this
     * manager only through a weak reference.
     */
    protected SettingChangeListener settingChangeListener = new SettingChangeListener(this);

    /**
     * Static, so the ten-second reconnect throttle is shared by every instance, including one
     * built to replace a disposed manager. The value -1 means no forced reconnect has happened
     * yet.
     */
    private static long lastForcedReconnectTime = -1l;

    /**
     * Static holder written by setCaCertFile and read back by getCaCertFile. This class does not
     * otherwise use it.
     */
    private static File caCertFile = null;

    /**
     * Static listener plus the last upgrade that could not be delivered. After delivery, a
     * critical pending upgrade stays stored and a non-critical one is dropped.
     */
    private static VersionUpgradeListener upgradeListener = null;
    private static MUMSVersionUpgrade pendingUpgrade = null;
    /**
     * Non-null while an ElvavoMe preference request is running. It is volatile because executor
     * and reply-callback threads clear it.
     */
    private volatile Future<?> pendingTask = null;

    /**
     * Disposed flag
     */
    protected AtomicBoolean disposed = new AtomicBoolean(false);

    /**
     * Copy-on-write set, so a listener may remove itself while one of the fan-out loops below
     * iterates over it.
     */
    final protected Set<ConnectionStateListener> connectionListeners = Sets.newCopyOnWriteArraySet();


    /**
     * The order of steps matters. config is stored first because getContext reads it for
     * ServiceExecutor.init, and this instance registers as a global channel handler before its
     * components are built. Any previous instance is disposed only after everything here exists,
     * and then the static reference points at the new manager.
     */
    public ConnectionManager(ConnectionConfiguration config) {

        // Save the config object
        this.config = config;

        // AesCrypto is used through a static call, so this seed applies to every use of it in the
        // process.
        AesCrypto.setSeed(this.config.getDeviceId());

        ServiceExecutor.init(getContext());
        Channel.addGlobalHandler(this);

        appStateManager = new ApplicationDaemon(this);

        if (!config.isRosterDisabled()) {
            roster = new ElvavoRosterImpl(this);
            presenceHandler = new PresenceListener(this);
            presenceStorage = new RosterPresenceManager(this);
        } else {
            roster = null;
            presenceHandler = null;
            presenceStorage = null;
        }

        heartbeat = new ReconnectionManager(this);
        fileTransferManager = new FileTransferManager(this);
        fileUpload = new FileUpload(this);

        // Watching setting records lets a stored VoIP setting change force a reconnect through
        // SettingChangeListener.
        ObjectContext.addListener(ElvavoTable.Setting, settingChangeListener);

        // Disposing the previous manager removes that manager's own global handler and listeners.
        // The registrations this instance made above are separate and remain.
        if (instance != null) {
            ElvavoLog.info("Dispose a previous ElvavoConnect.");
            instance.dispose();
        }
        instance = this;
    }

    /**
     * Obtain the instance of ElvavoConnect
     */

    public static ConnectionManager getInstance() {
        // Throws if no manager has been constructed yet or if clearInstance has run. dispose alone
        // leaves the static reference in place.
        if (instance == null) {
            final NullPointerException e = new NullPointerException("ElvavoConnectImpl has not been initiated");
            throw e;
        }
        return instance;
    }
    /**
     * Only drops the static reference. The manager is not disposed, and its handlers stay
     * registered.
     */
    public static void clearInstance() {
        instance = null;
    }

    public static void setCaCertFile(File certfile) {
        caCertFile = certfile;
        ElvavoLog.debug("setElvavoCACert : " + caCertFile);
    }

    public static File getCaCertFile() {
        return caCertFile;
    }

    @Override
    public Channel getChannel() {
        // Lazy creation, double-checked under this instance's lock. If createChannel returns null
        // (after dispose) or throws, the field stays null and a later call tries again, so callers
        // must handle a null result.
        if (this.channel == null) {
            synchronized (this) {
                if (this.channel == null) {
                    try {
                        this.channel = createChannel();
                    } catch (Exception e) {
                        ElvavoLog.errorWithThrowable("ElvavoConnect",e.getMessage(),e);
                    }
                }
            }
        }
        return this.channel;
    }

    /**
     * Maps each allocation in the account configuration to a ServerEndpoint in the same order, so
     * two allocations become a two-entry IM server list. A null or empty list leaves the
     * ConnectionConfig's IM servers untouched. The method is protected, so subclasses can change
     * how servers are chosen.
     */
    protected void applyInstanceAllocations(ConnectionConfig connectionConfig) {
        // Use the server allocations of the configuration, if there are any.
        List<MUMSInstanceAllocation> instanceAllocations = config.getServerAllocations();
        if (instanceAllocations != null && !instanceAllocations.isEmpty()) {
            List<ServerEndpoint> imServers = Lists.newArrayListWithExpectedSize(instanceAllocations.size());

            for (MUMSInstanceAllocation allocation : instanceAllocations) {
                imServers.add(new ServerEndpoint(allocation.getHost(),
                        allocation.getPort(),
                        allocation.getProtocol()));
            }
            connectionConfig.setImServers(imServers);
        }
    }

    /**
     * Runs under the instance lock and returns null once disposed. It fills a new ConnectionConfig
     * from the account configuration. The stored username and secret are applied only when
     * non-empty, while the token is set as the password unconditionally, null included.
     */
    private synchronized Channel createChannel() {
        Channel channel = null;
        if (disposed.get()) {
            ElvavoLog.debug("This ElvavoConnect has been disposed.");
            return channel;
        }
        final ConnectionConfig connectionConfig = new ConnectionConfig();

        // Set instance allocations
        applyInstanceAllocations(connectionConfig);

        // Set config for signup server
        connectionConfig.setTlsEnabled(config.isFeatureEnabled());

        connectionConfig.addSignupServer(config.getServerHost(), config.getServerPort());
        connectionConfig.addSignupServer(config.getServerPath(), config.getServerTag());
        connectionConfig.setApplicationKey(config.createApplicationInfo().getApplicationKey());

        connectionConfig.setDefaultUserName(config.getUnregisteredKey());
        connectionConfig.setDefaultUserPassword(config.getHashedKey());
        connectionConfig.setResource(config.getDeviceId());
        connectionConfig.setCarrier(config.getAlias());
        connectionConfig.setTlsEnabled(config.isFeatureEnabled());


        // Set stored values
        String username = config.getUsername();
        if (username != null && !username.isEmpty())
            connectionConfig.setUserName(username);

        connectionConfig.setUserPassword(config.getToken());

        String secret = config.getSecret();
        if (secret != null && !secret.isEmpty())
            connectionConfig.setUserToken(secret);


        // The verification values are read from database settings when the channel is created.
        // Because the channel is cached, later changes to them reach the server only through a
        // newly created channel.
        final String signup = ElvavoDatabase.VerifySettings.verityCapabilities.getString();
        final String capsig = ElvavoDatabase.VerifySettings.verifyCapsig.getString();
        final String expires = ElvavoDatabase.VerifySettings.verityExpires.getString();
        final String deviceSecret = ElvavoDatabase.VerifySettings.getVerifyDeviceSecret();
        connectionConfig.setSignupVersion(signup);
        connectionConfig.setVerifyCapsig(capsig);
        connectionConfig.setVerifyExpires(expires);
        connectionConfig.setDeviceSecret(deviceSecret);

        // The channel gets the shared message listener, the roster's push listener (null without a
        // roster) and an AllocationPushListener for pushed server allocations. This manager also
        // listens for connection events, and the presence handler receives only Presence packets.
        channel = new Channel(connectionConfig,
                MessageListener.getInstance(this),
                (roster != null)?roster.getPushListener():null,
                new AllocationPushListener());
        channel.addConnectionListener(this);
        // Add the presence handler to listen for UserPresence event
        PacketTypeFilter presenceFilter = new PacketTypeFilter(Presence.class);
        if (presenceHandler != null)
            channel.addListener(presenceHandler, presenceFilter);

        return channel;
    }

    @Override
    public ConnectionConfiguration getAccount() {
        return this.config;
    }

    /**
     * Returns at once, and each call starts its own thread. Password and secret are read from the
     * account when that thread runs, so a token stored just before the call is used, as in
     * loginWithCredentials. A null username or a null channel is only logged, and no listener is
     * told.
     */
    public void connect(final String username) {
        if (disposed.get()) {
            ElvavoLog.debug("This ElvavoConnect has been disposed.");
            return;
        }
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                if(username == null){
                    ElvavoLog.wtf("username is null!!! Please check your code!!!");
                }else{
                    String carrier = config.getAlias();
                    String password = getAccount().getToken();
                    String secret = getAccount().getSecret();
                    Channel channel = getChannel();
                    if(channel == null){
                        ElvavoLog.wtf("Channel is null!!! How to connect?!");
                    }else{
                        channel.connect(username,carrier,password,secret);
                    }
                }
            }
        });
        thread.setName("ElvavoConnect connecting...");
        thread.start();
    }

    /**
     * Both arguments are checked before anything changes, so a null argument throws without
     * storing the password.
     */
    public void loginWithCredentials(String username,String password) {
        Preconditions.checkNotNull(password,"connect:" + "password" + " cannot be null!");
        Preconditions.checkNotNull(username,"connect:" + "username" + " cannot be null!");
        getAccount().setToken(password);
        connect(username);
    }

    public void disconnectInBackground() {
        // Reads the field instead of calling getChannel, so no channel is created just to be
        // closed. The disconnect runs on an executor task, and this call does not block.
        if (channel != null) {
            new ExecutorTask() {
                @Override
                public void run() {
                    channel.disconnect();
                }
            }.submit();
        }
    }

    @Override
    public boolean isConnected() {
        // getChannel may create the channel here as a side effect. The channel must be both
        // authenticated and connected, so a connected but not yet authenticated channel counts as
        // not connected.
        Channel ch = getChannel();
        boolean connected = ch != null && ch.isAuthenticated() && ch.isConnected();
        if (!connected) {
            ElvavoLog.debug("isConnected: " + connected);
        }
        return connected;
    }

    @Override
    public ElvavoRoster getRoster() {
        return roster;
    }

    public ElvavoConnectMassMarketImpl asMassMarket() {
        // Returns null for a plain ConnectionManager.
        return (this instanceof ElvavoConnectMassMarketImpl) ? (ElvavoConnectMassMarketImpl)this : null;
    }

    /**
     * Each resume also turns keep-connected-in-background off. Exceptions from the daemon are
     * logged and swallowed here, as in onAppPause and setInBackground.
     */
    public void onAppResume(final Context context) {
        try {
            appStateManager.onResume(context);
            appStateManager.setKeepConnectedInBackground(false);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("applicationOnResume exception:", e);
        }
    }

    public void onAppPause() {
        try {
            appStateManager.onPause();
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("applicationOnPause exception:", e);
        }
    }

    @Override
    public void setInBackground(boolean keepConnectedInBackground) {
        try {
            appStateManager.setKeepConnectedInBackground(keepConnectedInBackground);
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("setKeepXmppOnAppInBackground exception:", e);
        }
    }

    /**
     * Builds one query per name, each asking for all attributes, and identifies the requester by
     * the stored current user. It returns the channel's sendIQ code, or NOT_CONNECTED_SERVER when
     * no channel can be made; the results arrive through the callback. An empty array sends a
     * request with an empty query list.
     */
    public int queryUserProfiles(String[] usernames, final ElvavoIQCallback callback) {
        MUMSGetUserProfileRequest request = new MUMSGetUserProfileRequest();

        String app = config.getApplicationKey();
        String username = ElvavoDatabase.UserSettings.currentUser.getString();
        final String userShort = ElvavoStringUtils.parseUsername(username);
        final String carrierShort = ElvavoStringUtils.parseCarrier(username);
        request.setApplicationKey(app);
        request.setUsername(userShort);
        request.setCarrierName(carrierShort);
        request.setApplicationKey(getAccount().getApplicationKey());

        List<MUMSProfileQuery> list = new ArrayList<MUMSProfileQuery>();
        for (String string : usernames) {
            UserJid jid = new UserJid(string);
            MUMSProfileQuery query = new MUMSProfileQuery();
            query.setAllAttributes(true);
            query.setUsername(jid.getUsername());
            query.setCarrierName(jid.getCarrier());
            query.setRequestedAttributes(null);
            list.add(query);
        }

        request.setTargetProfileQuery(list);

        ManagementRequestIQ packet = new ManagementRequestIQ(request);
        Channel channel = getChannel();
        if (channel == null) {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        } else {
            return channel.sendIQ(packet, new ElvavoIQCallback() {

                @Override
                public void onSuccess(String packetId, ElvavoIQ packet) {
                    try {
                        // Each returned profile is saved under the key user@carrier in one
                        // ObjectContext and written with a single replacing save, and the current
                        // user's profile is also stored in the user settings. Failures while
                        // parsing or saving are logged, and the caller's onSuccess still runs with
                        // the raw packet.
                        MUMSGetUserProfileResponse response = ((ManagementResponseIQ) packet).readAs(MUMSGetUserProfileResponse.class);
                        if (response.getQueryResponses() != null) {
                            ObjectContext context = new ObjectContext();
                            for (MUMSProfileQueryResponse qResp : response.getQueryResponses()) {
                                UserProfile profile = new UserProfile();
                                profile.putAttributes(qResp.getAttributes());
                                DatabaseObjectFactory.UserProfileDao.saveUserProfile(qResp.getUsername() + "@" + qResp.getCarrierName(), profile, context);
                                if (qResp.getUsername().equals(userShort) && qResp.getCarrierName().equals(carrierShort)) {
                                    ElvavoDatabase.UserSettings.saveUserProfile(profile);
                                }
                            }
                            context.saveAllReplacing(true);
                        }
                    } catch (Exception e) {
                        ElvavoLog.errorWithThrowable("ElvavoConnect",e.getMessage(),e);
                    }
                    if (callback != null)
                        callback.onSuccess(packetId, packet);
                }

                @Override
                public void onError(ElvavoIQ packet) {
                    if (callback != null)
                        callback.onError(packet);
                }

            });
        }
    }

    /**
     * Sends the same request as queryUserProfiles, for one target given as separate user and
     * carrier parts. Unlike that method, the current user's profile is written only to the user
     * settings and not to the profile table.
     */
    public int queryUserProfile(String targetUsername, String targetCarrierName, final ElvavoIQCallback callback) {
        MUMSGetUserProfileRequest request = new MUMSGetUserProfileRequest();

        String app = config.getApplicationKey();
        String username = ElvavoDatabase.UserSettings.currentUser.getString();
        final String userShort = ElvavoStringUtils.parseUsername(username);
        final String carrierShort = ElvavoStringUtils.parseCarrier(username);
        request.setApplicationKey(app);
        request.setUsername(userShort);
        request.setCarrierName(carrierShort);
        request.setApplicationKey(getAccount().getApplicationKey());

        MUMSProfileQuery query = new MUMSProfileQuery();
        query.setAllAttributes(true);
        query.setUsername(targetUsername);
        query.setCarrierName(targetCarrierName);
        query.setRequestedAttributes(null);

        List<MUMSProfileQuery> list = new ArrayList<MUMSProfileQuery>(1);
        list.add(query);

        request.setTargetProfileQuery(list);

        ManagementRequestIQ packet = new ManagementRequestIQ(request);
        Channel channel = getChannel();
        if (channel == null) {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        } else {
            return channel.sendIQ(packet, new ElvavoIQCallback() {
                @Override
                public void onSuccess(String packetId, ElvavoIQ packet) {
                    try {
                        MUMSGetUserProfileResponse response = ((ManagementResponseIQ) packet).readAs(MUMSGetUserProfileResponse.class);
                        if (response.getQueryResponses() != null) {
                            ObjectContext context = new ObjectContext();
                            for (MUMSProfileQueryResponse qResp : response.getQueryResponses()) {
                                UserProfile profile = new UserProfile();
                                profile.putAttributes(qResp.getAttributes());

                                String userKey = qResp.getUsername() + "@" + qResp.getCarrierName();

                                if (qResp.getUsername().equals(userShort) && qResp.getCarrierName().equals(carrierShort)) {
                                    ElvavoDatabase.UserSettings.saveUserProfile(profile);
                                } else {
                                    DatabaseObjectFactory.UserProfileDao.saveUserProfile(userKey, profile, context);
                                }
                            }
                            context.saveAllReplacing(true);
                        }
                    } catch (Exception e) {
                        ElvavoLog.errorWithThrowable("ElvavoBinder", "Failed to save user profile", e);
                    }
                    if (callback != null)
                        callback.onSuccess(packetId, packet);
                }

                @Override
                public void onError(ElvavoIQ packet) {
                    if (callback != null)
                        callback.onError(packet);
                }
            });
        }
    }

    /**
     * Sends the profile attributes together with the device id and application key. The callback
     * goes straight to the channel, and local storage is left to the caller, as saveUserProfile
     * does it.
     */
    private int updateUserProfile(String userShort, String carrierShort, final UserProfile profile, ElvavoIQCallback callback) {
        MUMSUpdateUserProfileRequest request = new MUMSUpdateUserProfileRequest();
        String deviceId = config.getDeviceId();
        request.setUsername(userShort);
        request.setCarrierName(carrierShort);
        request.setDeviceId(deviceId);
        request.setApplicationKey(getAccount().getApplicationKey());
        request.setUserProfile(profile.getAttributes());

        ManagementRequestIQ packet = new ManagementRequestIQ(request);
        Channel channel = getChannel();
        if (channel == null) {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        } else {
            return channel.sendIQ(packet, callback);
        }
    }

    /**
     * The local copy in the user settings is updated only after the server confirms, and nothing
     * is stored locally on error. The user part comes from Smack's parseName and the carrier from
     * ElvavoStringUtils.
     */
    public int saveUserProfile(final UserProfile profile, final ElvavoIQCallback callback) {
        String username = ElvavoDatabase.UserSettings.currentUser.getString();
        final String userOnly = org.jivesoftware.smack.util.StringUtils.parseName(username);
        final String carrierOnly = ElvavoStringUtils.parseCarrier(username);

        return updateUserProfile(userOnly, carrierOnly, profile, new ElvavoIQCallback() {
            @Override
            public void onSuccess(String packetId, ElvavoIQ packet) {
                ElvavoDatabase.UserSettings.saveUserProfile(profile);
                if (callback != null)
                    callback.onSuccess(packetId, packet);
            }

            @Override
            public void onError(ElvavoIQ packet) {
                if (callback != null)
                    callback.onError(packet);
            }
        });
    }

    /**
     * The packetId is used as the presence's id. On a reply without a packet error, that same
     * packetId is stored as the user status, and the callback receives every reply either way.
     */
    public int sendAvailablePresence(final String packetId, final ElvavoPacketListener callback) {
        ElvavoPresence presence = new ElvavoPresence();
        presence.setPacketId(packetId);
        presence.setMode(ElvavoPresence.Mode.available);

        Channel channel = getChannel();
        if (channel == null) {
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        } else {
            return channel.sendPresenceWithCallback(presence, new ElvavoPacketListener() {
                @Override
                public void onPacketReceived(String responseId, ElvavoDataObject dataObject) {
                    if (dataObject.getPacketError() == null) {
                        ElvavoDatabase.UserSettings.setUserStatus(packetId);
                    }
                    if (callback != null)
                        callback.onPacketReceived(responseId, dataObject);
                }
            });
        }
    }

    /**
     * Delegates with isSet true. The callback's onResult receives the value the server reports
     * after the change, not a plain success flag.
     */
    public void setElvavoMeEnabled(boolean enabled, final BooleanCallback callback) {
        updateElvavoMePreference(true, enabled, callback);
    }

    /**
     * Only one ElvavoMe preference request runs at a time. A second call made while one is still
     * running gets onError(-1) at once and sends nothing. The callback must not be null. Every
     * exit path clears pendingTask before it calls back, so the callback itself may start a new
     * request.
     */
    private synchronized void updateElvavoMePreference(final boolean isSet, final boolean enabled, final BooleanCallback callback) {
        if (pendingTask != null) {
            callback.onError(-1);
            return;
        }

        // The whole request runs on the IO executor. First a FileAllocateIQ addressed to the
        // current user obtains a file server URL and token, then an HTTP GET to that server sets
        // or reads the preference.
        pendingTask = ServiceExecutor.submitIo(new Runnable() {
            @Override
            public void run() {
                // Wait until the submitting call has stored pendingTask, so the clears below
                // cannot run before it.
                synchronized (ConnectionManager.this) { }
                int errorCode = ElvavoError.NO_ERROR.code();

                Channel channel = getChannel();

                // A null channel leaves errorCode at NOT_CONNECTED_SERVER, and the check at the
                // end of run clears pendingTask and reports it.
                if (channel == null) {
                    errorCode = ElvavoError.NOT_CONNECTED_SERVER.code();
                } else {
                    final String username = ElvavoDatabase.UserSettings.currentUser.getString();
                    final FileAllocateIQ fileAllocate = new FileAllocateIQ();
                    fileAllocate.addAddress(MessageElementFactory.MessageAddresses.Type.to, username);

                    // A return code other than NO_ERROR is handled by the check at the end of run.
                    // On NO_ERROR, one of the reply callbacks below clears pendingTask.
                    errorCode = channel.sendIQ(fileAllocate, new ElvavoIQCallback() {
                        @Override
                        public void onError(ElvavoIQ packet) {
                            ElvavoLog.debug("ElvavoBinder", "<ElvavoMeSettingRequest> Failed preparing elvavoMe setting request:" + packet.getPacketError().getMessage());

                            // Only a cancel-type error with the condition feature-not-implemented
                            // maps to FEATURE_NOT_SUPPORT. Every other error maps to
                            // GENERIC_ERROR.
                            if (packet.getError().getType().equals(XMPPError.Type.CANCEL) && packet.getError().getCondition() != null &&
                                    packet.getError().getCondition().equalsIgnoreCase("feature-not-implemented")) {
                                pendingTask = null;
                                callback.onError(FileUpload.InternalError.FEATURE_NOT_SUPPORT.getCode());
                            } else {
                                pendingTask = null;
                                callback.onError(FileUpload.InternalError.GENERIC_ERROR.getCode());
                            }
                        }

                        @Override
                        public void onSuccess(final String packetId, final ElvavoIQ packet) {
                            ElvavoLog.debug("ElvavoBinder", "<ElvavoMeSettingRequest> Success preparing ElvavoMe setting operation");
                            // The HTTP work moves off the reply callback onto the general
                            // executor.
                            ServiceExecutor.submit(new Runnable() {
                                @Override
                                public void run() {
                                    FileShareResponse fileShareResponse = (FileShareResponse) packet;
                                    FileServerType fileServerType = fileShareResponse.getServerType();
                                    ElvavoLog.debug("ElvavoBinder", String.format("Retrieved URL: %s", fileShareResponse.getUrl()));

                                    // Only an mfs server type is handled. Any other type falls to
                                    // the GENERIC_ERROR report at the bottom.
                                    if (FileServerType.mfs.equals(fileServerType)) {
                                        ElvavoLog.debug("ElvavoBinder", "Is mfs server for ElvavoMe");
                                        String elvavoMeHost = fileShareResponse.getUrl();
                                        String token = fileShareResponse.getToken();
                                        if (TextUtils.isEmpty(token)) {
                                            ElvavoLog.error("ElvavoBinder", "token returned is null. ElvavoMe operation failed");
                                            pendingTask = null;
                                            callback.onError(FileUpload.InternalError.GENERIC_ERROR.getCode());
                                            return;
                                        }

                                        URI host = null;
                                        try {
                                            host = new URI(elvavoMeHost);
                                        } catch (URISyntaxException e) {
                                            ElvavoLog.errorWithThrowable("ElvavoBinder", "ElvavoMe preference URISyntaxException:", e);
                                        }

                                        if (host == null) {
                                            ElvavoLog.error("ElvavoBinder", "host URI is null. Operation failed");
                                            pendingTask = null;
                                            callback.onError(FileUpload.InternalError.GENERIC_ERROR.getCode());
                                            return;
                                        }

                                        // URI.resolve follows standard relative resolution. For a
                                        // returned URL ending in a slash, user u@c and enabled
                                        // false, the set request goes to that URL plus
                                        // preferences/u@c/set?pref.elvavoMeEnabled=false, and the
                                        // get form ends in /get. If the URL does not end in a
                                        // slash, its last path segment is replaced.
                                        HttpClient httpClient = new DefaultHttpClient();
                                        URI requestURI = null;
                                        // preferences/{user}@{carrier}/set?key=value
                                        if (isSet) {
                                            requestURI = host.resolve("preferences/" + username + "/set?pref.elvavoMeEnabled=" + enabled);
                                        } else {
                                            requestURI = host.resolve("preferences/" + username + "/get");
                                        }
                                        ElvavoLog.debug("Get file : " + requestURI);

                                        HttpGet httpGet = new HttpGet(requestURI);
                                        // The token is sent in the auth header that FileUpload
                                        // builds.
                                        httpGet.setHeader(FileUpload.buildAuthHeader(token));

                                        StringBuilder request = new StringBuilder();
                                        request.append("\n");
                                        request.append(httpGet.getRequestLine()).append("\n");
                                        request.append("Headers").append("\n");
                                        // Header values carry the token and are not logged.
                                        for (Header header : httpGet.getAllHeaders()) {
                                            request.append(header.getName());
                                            request.append(": ");
                                            request.append("<hidden>");
                                            request.append("\n");
                                        }
                                        ElvavoLog.debug("ElvavoBinder", "Executing " + request.toString());

                                        HttpResponse response = null;
                                        try {
                                            response = httpClient.execute(httpGet);
                                        } catch (IOException e) {
                                            ElvavoLog.errorWithThrowable("ElvavoBinder", e);
                                        }

                                        // The body is read and the stream closed whatever the
                                        // status. Only a 200 response leads to onResult; a
                                        // transport failure or any other status falls through to
                                        // GENERIC_ERROR.
                                        if (response != null) {
                                            int httpCode = response.getStatusLine().getStatusCode();

                                            HttpEntity entity = response.getEntity();
                                            InputStream instream = null;
                                            String jsonStr = null;
                                            try {
                                                instream = entity.getContent();
                                                jsonStr = FileUpload.readStream(instream);
                                            } catch (Exception e) {
                                                ElvavoLog.errorWithThrowable("ElvavoBinder", e);
                                            } finally {
                                                try {
                                                    if (instream != null) instream.close();
                                                } catch (IOException e) {
                                                    ElvavoLog.errorWithThrowable("ElvavoBinder", e);
                                                }
                                            }

                                            if (httpCode == HttpStatus.SC_OK) {
                                                Map<String, String> responseContent = FileUpload.parseResponse(jsonStr);
                                                ElvavoLog.debug("ElvavoBinder", "RESPONSE: " + responseContent);

                                                String elvavoMeEnabledValue = responseContent.get("elvavoMeEnabled");
                                                boolean elvavoMeEnabled;
                                                // A 200 response without the "elvavoMeEnabled" key
                                                // counts as enabled.
                                                if (elvavoMeEnabledValue != null) {
                                                    // parseBoolean ignores case, so "TRUE" gives true,
                                                    // while any other text, such as "yes" or "1", gives
                                                    // false.
                                                    elvavoMeEnabled = Boolean.parseBoolean(elvavoMeEnabledValue);
                                                } else {
                                                    ElvavoLog.debug("ElvavoBinder", "responseContent JSON does not contain \"elvavoMeEnabled\" key. Defaulting to TRUE");
                                                    elvavoMeEnabled = true;
                                                }

                                                pendingTask = null;
                                                callback.onResult(elvavoMeEnabled);
                                                return;
                                            } else {
                                                ElvavoLog.error("ElvavoBinder", "http status code != HTTP_OK. Operation failed. Code =" + httpCode);
                                            }
                                        } else {
                                            ElvavoLog.error("ElvavoBinder", "host response is null. Operation failed");
                                        }
                                    } else {
                                        ElvavoLog.error("ElvavoBinder", "Unsupported fileserver type. Operation failed");
                                    }
                                    pendingTask = null;
                                    callback.onError(FileUpload.InternalError.GENERIC_ERROR.getCode());
                                }
                            });
                        }
                    });
                }

                if (errorCode != ElvavoError.NO_ERROR.code()) {
                    pendingTask = null;
                    callback.onError(errorCode);
                }
            }
        });
    }

    /**
     * Each of these three wrappers only picks the target store. The store later decides the
     * content type and which profile fields are updated.
     */
    public int uploadCoverPhoto(final File sourceFile, final TransferCallback callback) {
        return uploadMediaFile(sourceFile, FileServer.Store.cover, callback);
    }

    public int uploadProfilePhoto(final File sourceFile, final TransferCallback callback) {
        return uploadMediaFile(sourceFile, FileServer.Store.profile, callback);
    }

    public int uploadElvavoMePhoto(final File sourceFile, final TransferCallback callback) {
        return uploadMediaFile(sourceFile, FileServer.Store.maaiime, callback);
    }

    /**
     * A missing file is reported at once: callback.onError gets UNKNOWN with the file's path and
     * the method returns UNKNOWN, so callback must not be null on this path. Otherwise the return
     * value is that of uploadMediaToServer.
     */
    private int uploadMediaFile(final File sourceFile, final FileServer.Store uploadStore, final TransferCallback callback) {
        int errorCode = ElvavoError.NO_ERROR.code();
        FileTransferSource fileTransferSource = null;
        try {
            fileTransferSource = FileTransferSource.fromFile(sourceFile);
        } catch (FileNotFoundException e) {
            ElvavoLog.debugWithThrowable("ElvavoBinder", "uploadProfileMedia failed", e);
            callback.onError(ElvavoError.UNKNOWN.code(), sourceFile.getAbsolutePath());
            errorCode = ElvavoError.UNKNOWN.code();
        } finally {
            try {
                if (fileTransferSource != null && errorCode != ElvavoError.NO_ERROR.code()) {
                    fileTransferSource.cancel();
                }
            } catch (IOException ie) {
            }
        }

        if (errorCode == ElvavoError.NO_ERROR.code()) {
            errorCode = uploadMediaToServer(fileTransferSource, uploadStore, callback);
        }

        return errorCode;
    }

    /**
     * Queues the work on the IO executor and returns NO_ERROR at once. Every later outcome, upload
     * errors included, reaches the caller only through callback.
     */
    private int uploadMediaToServer(final FileTransferSource fileTransferSource, final FileServer.Store store, final TransferCallback callback) {
        int errorCode = ElvavoError.NO_ERROR.code();
        ServiceExecutor.submitIo(new Runnable() {
            @Override
            public void run() {
                String username = ElvavoDatabase.UserSettings.currentUser.getString();
                Set<String> mediaFileTo = Sets.newHashSetWithExpectedSize(1);
                mediaFileTo.add(username);

                // If not connected, the task polls every 100 ms for up to 10,000 ms, about 100
                // checks. It stops early once connected or when the device reports no network, and
                // the upload starts afterwards even if still not connected.
                if (!isConnected()) {
                    ElvavoLog.info("ElvavoBinder", "Waiting for reconnect");
                    long connectionStartTime = System.currentTimeMillis();
                    long checkInterval = 100;
                    long connectionTimeOut = 10000;
                    while (!isConnected() && ElvavoNetworkUtil.isNetworkConnected() && (System.currentTimeMillis() - connectionStartTime) < connectionTimeOut) {
                        try {
                            Thread.sleep(checkInterval);
                        } catch (Exception e) {
                        }
                    }
                    ElvavoLog.info("ElvavoBinder", "isConnected()"+isConnected());
                }

                // Cover and profile stores upload as image content, and every other store, maaiime
                // included, as video.
                IM800Message.MessageContentType type = (store == FileServer.Store.cover || store == FileServer.Store.profile) ?
                        IM800Message.MessageContentType.image : IM800Message.MessageContentType.video;
                // The file is addressed only to the current user's own address.
                fileUpload.upload(username, fileTransferSource, type, store, mediaFileTo, null, false, new TransferListener() {
                    @Override
                    public void onTransferProgress(FileTransferSource filePayload, long size) {
                        ElvavoLog.verbose("ElvavoBinder", "transferStarted. Size =" + size);
                        if (callback != null)
                            callback.onStart(filePayload.getFileName(), size);

                    }

                    @Override
                    public void onBytesTransferred(long bytesTransferred) {
                        if (callback != null)
                            callback.onProgress(bytesTransferred);
                    }

                    @Override
                    public void onTransferStarted(int errCode, String httpBody, FileTransferSource fileTransferSource, Map<String, String> extraInfo) {
                        ElvavoLog.verbose("ElvavoBinder", "transferFinished. url =" + httpBody);
                        String fileUrl = extraInfo.get("fileUrl");
                        String thumbUrl = extraInfo.get("thumbUrl");
                        UserProfile myProfile = ElvavoDatabase.UserSettings.getUserProfile();
                        switch (store) {
                            case profile:
                                myProfile.setImageUrl(fileUrl);
                                myProfile.setImageThumbnailUrl(thumbUrl);
                                break;
                            case cover:
                                myProfile.setCoverUrl(fileUrl);
                                break;
                            case maaiime:
                                myProfile.setVideoUrl(fileUrl);
                                myProfile.setVideoThumbUrl(thumbUrl);
                                break;
                        }
                        ElvavoDatabase.UserSettings.saveUserProfile(myProfile);

                        // Without a fileUrl in extraInfo, the profile is fetched again from the
                        // server, and onComplete reports the raw HTTP body instead of a URL.
                        if(fileUrl == null){
                            ElvavoLog.info("File url cannot be get by new method. Use the old way.");
                            completeViaLegacyRoute(errCode, httpBody, fileTransferSource, extraInfo);
                        }else{
                            ElvavoLog.debug("File url updated from MFS HTTP response.");
                            if (callback != null)
                                callback.onComplete(errCode, fileUrl, fileTransferSource.getFileName(), extraInfo);
                        }
                    }

                    @Override
                    public void onTransferStateChanged(int codeError, FileTransferSource filePayload) {
                        ElvavoLog.verbose("ElvavoBinder", "transferFailed. code =" + codeError);
                        if (callback != null)
                            callback.onError(codeError, filePayload.getFileName());
                    }

                    // Queries the current user's profile again, and queryUserProfile stores the
                    // server's copy in the user settings. onComplete runs whether the query
                    // succeeds or fails, and it runs at once from here if the query cannot even be
                    // sent.
                    private void completeViaLegacyRoute(final int errCode, final String httpBody, final FileTransferSource fileTransferSource, final Map<String, String> extraInfo){
                        String username = ElvavoDatabase.UserSettings.currentUser.getString();
                        final String userOnly = ElvavoStringUtils.parseUsername(username);
                        final String carrierOnly = ElvavoStringUtils.parseCarrier(username);

                        int errorCode = queryUserProfile(userOnly, carrierOnly, new ElvavoIQCallback() {
                            @Override
                            public void onSuccess(String packetId, ElvavoIQ packet) {
                                if (callback != null)
                                    callback.onComplete(errCode, httpBody, fileTransferSource.getFileName(), extraInfo);
                            }

                            @Override
                            public void onError(ElvavoIQ packet) {
                                if (callback != null)
                                    callback.onComplete(errCode, httpBody, fileTransferSource.getFileName(), extraInfo);
                            }
                        });
                        if (ElvavoError.NO_ERROR.code() != errorCode && callback != null)
                        callback.onComplete(errCode, httpBody, fileTransferSource.getFileName(), extraInfo);
                    }
                });
            }
        });
        return errorCode;
    }

    public int removeCoverPhoto(final TransferCallback callback) {
        return removeMediaUrls(FileServer.Store.cover, callback);
    }

    public int removeProfilePhoto(final TransferCallback callback) {
        return removeMediaUrls(FileServer.Store.profile, callback);
    }

    public int removeElvavoMePhoto(final TransferCallback callback) {
        return removeMediaUrls(FileServer.Store.maaiime, callback);
    }

    public int removeMediaUrls(final FileServer.Store store, final TransferCallback callback) {
        int errorCode = ElvavoError.NO_ERROR.code();
        final String username = ElvavoDatabase.UserSettings.currentUser.getString();

        MUMSInstanceAllocation allocation = ElvavoDatabase.ServerSettings.findAllocation(MUMSInstanceAllocation.Type.FS, MUMSInstanceAllocation.Priority.MAIN);
        if (allocation == null) {
            allocation = ElvavoDatabase.ServerSettings.findAllocation(MUMSInstanceAllocation.Type.FS, MUMSInstanceAllocation.Priority.FALLBACK);
        }
        if (allocation == null) {
            ElvavoLog.error("No allocation resource!");
            callback.onError(-1, null);
            return ElvavoError.UNKNOWN.code();
        }

        URI host = null;
        try {
            // A non-numeric port such as "80a" throws NumberFormatException, so host stays null
            // and the branch below reports the failure.
            host = new URI(allocation.getProtocol(), null, allocation.getHost(), Integer.parseInt(allocation.getPort()), "/", null, null);
        } catch (NumberFormatException | URISyntaxException e) {
            ElvavoLog.errorWithThrowable("ElvavoBinder", "", e);
        }

        if (host == null) {
            callback.onError(-1, null);
            return ElvavoError.UNKNOWN.code();
        }

        String uriPath = store.appendPath(username);
        String targetFileUrl = host.resolve(uriPath).toString();
        if (targetFileUrl == null) {
            callback.onError(-1, null);
            return ElvavoError.UNKNOWN.code();
        }

        URL url = null;
        try {
            url = new URL(targetFileUrl);
        } catch (MalformedURLException e) {
            ElvavoLog.errorWithThrowable("ElvavoBinder", "", e);
        }

        if (url == null) {
            callback.onError(-1, null);
            return ElvavoError.UNKNOWN.code();
        }

        // The code from deleteFile is checked after the call. A failure is passed to onError, and
        // the method still returns NO_ERROR.
        errorCode = fileTransferManager.deleteFile(username, url, new TransferCallback() {
            @Override
            public void onStart(String fileName, long fileSize) {
                if (callback != null)
                    callback.onStart(fileName, fileSize);
            }

            @Override
            public void onProgress(long bytesTransferred) {
                if (callback != null)
                    callback.onProgress(bytesTransferred);
            }

            @Override
            public void onComplete(int errorCode, String url, String fileName, Map<String, String> extraInfo) {
                String username = ElvavoDatabase.UserSettings.currentUser.getString();
                if (username != null) {
                    ObjectContext context = new ObjectContext();

                    UserProfileTable profile = DatabaseObjectFactory.UserProfileDao.getUserProfile(context, username, true);
                    if (profile != null) {
                        switch (store) {
                            case profile:
                                ElvavoDatabase.UserSettings.profileImage.set(null);
                                ElvavoDatabase.UserSettings.profileImageThumbUrl.set(null);
                                profile.setImage(null);
                                profile.setImageThumb(null);
                                break;
                            case cover:
                                ElvavoDatabase.UserSettings.profileCover.set(null);
                                profile.setCoverImage(null);
                                break;
                            case maaiime:
                                ElvavoDatabase.UserSettings.profileVideo.set(null);
                                ElvavoDatabase.UserSettings.profileVideoThumbUrl.set(null);
                                profile.setVideo(null);
                                profile.setVideoThumb(null);
                                break;
                        }
                    }

                    context.saveAll();
                }

                if (callback != null)
                    callback.onComplete(errorCode, url, fileName, extraInfo);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (callback != null)
                    callback.onError(errorCode, errorMessage);
            }
        }, null);

        if (errorCode != ElvavoError.NO_ERROR.code()) {
            callback.onError(errorCode, null);
        }

        return ElvavoError.NO_ERROR.code();
    }

    /**
     * Duplicates are ignored. notifyAll wakes any thread waiting on this manager's monitor once
     * the listener is in place.
     */
    public void addNotificationListener(NotificationFilter notificationListener) {
        if(!notificationListeners.contains(notificationListener)){
            notificationListeners.add(notificationListener);
        }
        synchronized (this) {
            this.notifyAll();
        }
    }

    public void removeNotificationListener(NotificationFilter notificationListener) {
        notificationListeners.remove(notificationListener);
    }

    /**
     * A pending upgrade is delivered to the new listener at once. Passing null only removes the
     * listener.
     */
    public static void setVersionUpgradeListener(final VersionUpgradeListener listener) {
        upgradeListener = listener;

        final MUMSVersionUpgrade mUpgrade = ConnectionManager.getPendingVersionUpgrade();
        if (upgradeListener != null && mUpgrade != null) {
            notifyVersionUpgrade(mUpgrade, upgradeListener);
        }
    }

    public Set<NotificationFilter> getNotificationListeners() {
        return Collections.unmodifiableSet(notificationListeners);
    }

    public static VersionUpgradeListener getVersionUpgradeListener() {
        return upgradeListener;
    }

    /**
     * An upgrade is delivered only when both a listener and a non-null upgrade are present.
     * Otherwise the upgrade replaces the pending one, so a null upgrade clears whatever was
     * pending.
     */
    public static void onVersionUpgrade(MUMSVersionUpgrade upgrade) {
        VersionUpgradeListener listener = getVersionUpgradeListener();
        if (listener != null && upgrade != null) {
            notifyVersionUpgrade(upgrade, listener);
        } else {
            if (pendingUpgrade != null) {
                ElvavoLog.debug("ElvavoBinder", "No VersionUpgradeNotificationListener is available. The upgrade message is padding.");
            }
            pendingUpgrade = upgrade;
        }
    }

    /**
     * Delivery is posted to the main thread. Afterwards a non-critical pending upgrade is dropped
     * while a critical one stays, so each later setVersionUpgradeListener call delivers that
     * critical upgrade again.
     */
    private static void notifyVersionUpgrade(final MUMSVersionUpgrade mUpgrade, final VersionUpgradeListener listener) {
        ElvavoLog.debug("ElvavoBinder", "VersionUpgradeNotificationListener is being called.");
        ServiceExecutor.postToMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onVersionUpgrade(mUpgrade);
            }
        });
        if (pendingUpgrade != null && pendingUpgrade.isCritical() == false) pendingUpgrade = null;
    }

    public static MUMSVersionUpgrade getPendingVersionUpgrade() {
        return pendingUpgrade;
    }

    /**
     * Stores the ignored version as three ints through apply, which writes asynchronously. A null
     * context stores nothing.
     */
    public static void saveIgnoredVersionUpgrade(int major, int minor, int patch, Context context) {
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("M800Config", Context.MODE_PRIVATE);
            prefs.edit()
                    .putInt("ElvavoBinder_LAST_IGNORED_VERSION_UPGRADE_MAJOR", major)
                    .putInt("ElvavoBinder_LAST_IGNORED_VERSION_UPGRADE_MINOR", minor)
                    .putInt("ElvavoBinder_LAST_IGNORED_VERSION_UPGRADE_PATCH", patch)
                    .apply();
        }
    }

    /**
     * Force a reconnection, at most once every ten seconds.
     */
    @Override
    public synchronized void forceReconnect() {
        if (disposed.get()) {
            return;
        }
        // elapsedRealtime counts from boot, so changes to the wall clock do not affect the
        // throttle. For example, if the last forced reconnect was at 20,000 ms, a call at 29,000
        // does nothing and one at 30,001 proceeds. A gap of exactly 10,000 ms is also skipped
        // because the test is strictly greater.
        long time = SystemClock.elapsedRealtime();
        if (time - lastForcedReconnectTime > 10 * 1000) {
            lastForcedReconnectTime = time;
            // On an executor task, the current channel is disconnected and the reconnection
            // manager asked to reconnect. When the user is not active, a disconnection is then
            // scheduled.
            new ExecutorTask() {
                @Override
                public void run() {
                    if (channel != null) {
                        channel.disconnect();
                    }
                    heartbeat.forceReconnection();

                    if (!getAppStateManager().isUserActive()) {
                        ElvavoLog.debug("force reconnect maaiiconnect in app in background. Schedule disconnection.");
                        appStateManager.scheduleDisconnection();
                    }
                }
            }.submit();
        }
    }

    public RosterPresenceManager getPresenceStorage() {
        return presenceStorage;
    }

    public Context getContext() {
        // Returns null after dispose, because dispose clears config.
        return config != null ? config.getContext() : null;
    }

    public ApplicationDaemon getAppStateManager() {
        return appStateManager;
    }

    public FileUpload getFileUpload() {
        return fileUpload;
    }

    public synchronized int sendPresence(ElvavoPresence presence) {
        Channel channel = getChannel();
        if (channel == null) {
            ElvavoLog.error("Channel is null!!!");
            return ElvavoError.NOT_CONNECTED_SERVER.code();
        }
        int errorCode;
        // An available presence sent while the user is not active is replaced by the channel's
        // background presence. Everything else is sent as given, and the result is the channel's
        // code or NOT_CONNECTED_SERVER.
        if ((ElvavoPresence.Type.available == presence.getPresenceType()) && !appStateManager.isUserActive()) {
            errorCode = channel.sendBackgroundPresence();
        } else {
            errorCode = channel.sendPresence(presence);
        }
        return errorCode;
    }

    public void broadcastSystemNotification(PushNotification systemNotification) {
        ElvavoLog.debug("ElvavoBinder", "received system notifications form IM:");
        // A null notification is ignored.
        if (systemNotification != null) {
            String systemNotificationNotificationAction = systemNotification.getTypeName();
            // Notifications without a type name are not broadcast. The action is the type's
            // broadcast action (package name and alias), which the SDK's receivers listen for.
            if (systemNotificationNotificationAction != null) {
                Intent intent = new Intent(systemNotification.getType().getBroadCastAction(getContext()));
                intent.putExtras(systemNotification.getBundle());
                getContext().sendBroadcast(intent);
            }
        }
    }

    /**
     * Dispose ElvavoConnect. After being disposed, connect() method will not
     * work anymore.
     */
    public synchronized void dispose() {
        // The flag must be set first. releaseListeners calls getChannel, and with the flag set
        // createChannel returns null instead of building a new channel during teardown.
        disposed.set(true);

        // Connection state listeners are cleared here, so connection callbacks that arrive after
        // this point reach no state listener.
        releaseListeners();

        if (heartbeat != null) {
            heartbeat.cancelReconnection();
            heartbeat = null;
        }

        if (appStateManager != null) {
            appStateManager.dispose();
            appStateManager = null;
        }

        if (channel != null) {
            channel.disconnect();
            channel = null;
        }

        ObjectContext.removeListener(settingChangeListener);

        // After this, getContext and getAccount return null.
        config = null;
    }

    public void addConnectionListener(ConnectionStateListener connectionListener) {
        if (!connectionListeners.contains(connectionListener)) {
            connectionListeners.add(connectionListener);
        }
    }

    public void removeConnectionListener(ConnectionStateListener connectionListener) {
        connectionListeners.remove(connectionListener);
    }

    /**
     * Also removes this manager from the global channel handlers, so it gets no more channel-wide
     * events.
     */
    public void releaseListeners() {
        connectionListeners.clear();

        Channel channel = getChannel();
        if (channel != null) {
            channel.removeAllListeners();
        }
        Channel.removeGlobalHandler(this);
    }

    @Override
    public void onConnected() {
        // State listeners hear of the connection only when a current user is stored. Unless
        // disposed, the app state daemon is then asked to start reconnection handling.
        if(!TextUtils.isEmpty(ElvavoDatabase.UserSettings.currentUser.getString())) {
            for (ConnectionStateListener connectionListener : connectionListeners) {
                connectionListener.onConnected();
            }
        }

        if(disposed.get()){
            ElvavoLog.debug("ElvavoConnect has been disposed.");
            return;
        }

        getAppStateManager().startReconnection();
    }

    @Override
    public void onError(Exception cause) {
        // Marks the next authentication as a fresh startup, so onAuthenticated runs loginUser and
        // its follow-up steps again.
        ElvavoDatabase.ServerSettings.freshStartup.set(true);

        if(!TextUtils.isEmpty(ElvavoDatabase.UserSettings.currentUser.getString())) {
            for(ConnectionStateListener connectionListener: connectionListeners) {
                // The cause is logged once per listener, inside the loop.
                ElvavoLog.errorWithThrowable("ElvavoConnect",cause.getMessage(),cause);
                connectionListener.onError(cause.getMessage());
            }
        }

        if(disposed.get()){
            ElvavoLog.debug("ElvavoConnect has been disposed.");
            return;
        }

        getAppStateManager().startReconnection();
    }

    @Override
    public void onErrorCode(int codeError){
        // Unlike onConnected, onError and onChannelError, this callback, onDisconnected and
        // onConnectFailed notify listeners without checking for a stored current user.
        for(ConnectionStateListener connectionListener : connectionListeners){
            connectionListener.onErrorCode(codeError);
        }
    }

    @Override
    public void onDisconnected() {
        for (ConnectionStateListener connectionListener : connectionListeners) {
            connectionListener.onDisconnected();
        }
    }

    @Override
    public void onConnectFailed(Exception cause) {
        for(ConnectionStateListener connectionListener: connectionListeners) {
            ElvavoLog.errorWithThrowable("ElvavoConnect",cause.getMessage(),cause);
            connectionListener.onConnectFailed(cause.getMessage());
        }
    }

    @Override
    public void onChannelCreated(PacketChannel connection) {
        // Not handled.
    }

    /**
     * Only this class can create it because the constructor is private, and createChannel does so.
     * It casts every packet it receives to AllocationsGetIQ.
     */
    public class AllocationPushListener implements org.jivesoftware.smack.PacketListener {
        private AllocationPushListener() {}

        @Override
        public void processPacket(org.jivesoftware.smack.packet.Packet packet) {
            Collection<MUMSInstanceAllocation> allocationList = ((AllocationsGetIQ)packet).getAllocations();
            if (allocationList != null) {
                int allocationListSize = allocationList.size();
                // Update the list
                int updated = ElvavoDatabase.ServerSettings.updateAllocations(allocationList);
                // Re-allocate and reconnect.
                if (updated > 0) {
                    ElvavoLog.info("Updated allocations: " + updated + " Pushed allocations: "+allocationListSize);
                    handleAllocationUpdate();
                } else {
                    ElvavoLog.info("No allocation resources was updated. Pushed allocations: "+allocationListSize);
                }
            }
        }
    }

    /**
     * Listeners are notified on every call, even when the ten-second throttle in forceReconnect
     * skips the reconnect.
     */
    public void handleAllocationUpdate() {
        ElvavoLog.debug("Allocation updated - Force reconnect");
        forceReconnect();

        for (ConnectionStateListener connectionListener : connectionListeners) {
            connectionListener.onAllocationUpdated();
        }
    }

    @Override
    public void onAuthenticated(final PacketChannel con, final String username) {
		String fullUsername;
        final long startTime = System.currentTimeMillis();
        ElvavoLog.debug("channelAuthenticated...");
        // parseBareAddress drops the resource, so u@c/res becomes u@c, and listeners receive that
        // form.
        fullUsername = org.jivesoftware.smack.util.StringUtils.parseBareAddress(username);

        final String userShort = ElvavoStringUtils.parseUsername(username);
        final String carrierShort = ElvavoStringUtils.parseCarrier(username);

        // The token issued on this channel is stored as the account secret. connect and
        // createChannel pass it back on later logins.
        String token = con.getConfig().getUserToken();
        ConnectionManager.this.getAccount().setSecret(token);
        ElvavoLog.debug("store token cost:"+(System.currentTimeMillis()-startTime));

        // With a roster, the presence cache is reset and a default presence is sent through
        // sendPresence, which may swap it for a background presence.
        if(con.isAuthenticated()){
            if (ConnectionManager.this.getPresenceStorage() != null) {
                ElvavoLog.debug("Resetting presence storage since we are connected just now and state may have been changed meanwhile.");
                ConnectionManager.this.getPresenceStorage().clearCaches();

                ConnectionManager.this.sendPresence(new ElvavoPresence());
            }
            ElvavoChatRoom.getActiveRoom();
            ElvavoLog.debug("set status cost:"+(System.currentTimeMillis()-startTime));
			// The follow-up steps run only for a mass-market instance on a fresh startup.
			// freshStartup is cleared only after loginUser succeeds, so a failed login repeats
			// them at the next authentication.
			if(ElvavoDatabase.ServerSettings.freshStartup.getBoolean() && (ConnectionManager.this instanceof ElvavoConnectMassMarketImpl)){
                ((ElvavoConnectMassMarketImpl) ConnectionManager.this).loginUser(userShort, carrierShort, new ElvavoIQCallback() {
                    @Override
                    public void onSuccess(String packetId, ElvavoIQ packet) {
                        ElvavoLog.debug("login cost:"+(System.currentTimeMillis()-startTime));
                        ElvavoDatabase.ServerSettings.freshStartup.set(false);

                        // Sync the blocked list
                        if (!ElvavoDatabase.UserSettings.blockedSynced.getBoolean(false)) {
                            BlockedUserTable.requestBlockedUsers(getChannel());
                        }

                        // Reset push settings
                        if (!ElvavoDatabase.UserSettings.resetPushSettings.getBoolean(false)) {
                            ClientPreference.NOTIFY_CALL.setNotificationType(ClientPreference.Notification.NotificationType.BOTH);
                            ClientPreference.NOTIFY_IM.setNotificationType(ClientPreference.Notification.NotificationType.BOTH);
                            ClientPreference.commitPending(new ClientPreference.CommitCallback() {

                                @Override
                                public void onResult(boolean isSuccess) {
                                    if (isSuccess)
                                        ElvavoDatabase.UserSettings.resetPushSettings.set(true);
                                }
                            });
                        }

                        // Reset show ElvavoMe
                        if (!ElvavoDatabase.UserSettings.resetShowElvavoMeSettings.getBoolean(false)) {
                            // The flag stores the value the server reports. If the server answers
                            // false, the reset runs again after the next fresh login, and errors
                            // leave the flag unset.
                            setElvavoMeEnabled(true, new BooleanCallback() {
                                @Override
                                public void onResult(boolean isSetOperation) {
                                    ElvavoLog.error("Set show ElvavoMe setting : " + isSetOperation);
                                    ElvavoDatabase.UserSettings.resetShowElvavoMeSettings.set(isSetOperation);
                                }

                                @Override
                                public void onError(int errorCode) {
                                    ElvavoLog.error("Error on resetting show ElvavoMe setting : " + errorCode);
                                }
                            });
                        }

                        // Contact sync runs only with a roster. After a new signup it runs with
                        // true and that flag is cleared; otherwise it runs with false when sync is
                        // enabled.
                        if (ConnectionManager.this.roster != null) {
                            if (ElvavoDatabase.ServerSettings.newSignup.getBoolean()) {
                                ElvavoDatabase.ServerSettings.newSignup.set(false);
                                ElvavoLog.debug("ElvavoBinder", "calling NativeContact sync address book for initial signup");
                                ServiceExecutor.submitCallable(new ContactSyncTask(true));
                            } else if (ContactSyncSettings.isSyncEnabled()) {
                                ElvavoLog.debug("ElvavoBinder", "calling NativeContact sync address book for channel connected event");
                                ServiceExecutor.submitCallable(new ContactSyncTask(false));
                            }
                        }

                        GroupChatRoom.setInitialized(false);

                        // The message queue handler receives the current channel field only after
                        // login has succeeded.
                        MessageQueueHandler.getInstance().setConnection(channel);
                    }

                    @Override
                    public void onError(ElvavoIQ packet) {
                        ElvavoLog.warn("ElvavoBinder", packet.toXML().toString());
                    }
                });
            }

            // Authentication listeners are notified right away, without waiting for loginUser.
            for(ConnectionStateListener connectionListener: connectionListeners) {
                connectionListener.onAuthenticated(fullUsername);
            }
        }
    }

    @Override
    public void onChannelError(ElvavoError error,String errorMessage){
        // Forwarded only when a current user is stored.
        if(!TextUtils.isEmpty(ElvavoDatabase.UserSettings.currentUser.getString())) {
            for (ConnectionStateListener connectionListener : connectionListeners) {
                connectionListener.onChannelError(error,errorMessage);
            }
        }
    }

    /**
     * A listener to handle the setting change event
     *
     * In some specific situation, we have to disconnect and re-connect from Elvavo server.
     *
     * For example, if we have voip setting updates, we need to close the current connection to Elvavo
     * and reconnect it again so that we can get the latest voip setting.
     */
    private static class SettingChangeListener implements ObjectContext.ObjectListener {

        /**
         * Weak, so the ObjectContext registration does not keep the manager reachable. An empty
         * reference means the manager is gone, and changes are then ignored.
         */
        private final WeakReference<ConnectionManager> ownerRef;

        public SettingChangeListener(ConnectionManager manager) {
            ownerRef = new WeakReference<ConnectionManager>(manager);
        }

        @Override
        public void onObjectChanged(DatabaseRecord dbObject) {
            ConnectionManager manager = ownerRef.get();
            if (manager == null) {
                ElvavoLog.debug("ElvavoConnect has been disposed.");
                return;
            }

            if (dbObject instanceof SettingTable) {
                SettingTable setting = (SettingTable) dbObject;

                // Only rows identified as stored VoIP settings cause the allocation update and
                // reconnect. Every other setting change is ignored.
                if (ElvavoDatabase.ServerSettings.isVoipSettingStored(setting)) {
                    ElvavoLog.debug("VOIP config updated. --- " + setting.getKey() + " : " + setting.getSettingValue());
                    manager.handleAllocationUpdate();
                }
            }
        }
    }

    /**
     * onResult carries the preference value reported by the server. onError carries a ElvavoError
     * or FileUpload code, or -1 when a request is already running.
     */
    public interface BooleanCallback {
        void onResult(boolean isSuccess);
        void onError(int errorCode);
    }
}
