/*
 * Builds and holds the SDK's single set of managers and settings, and the realtime call client.
 * The constructor reads required keys from the attached configuration, falling back to manifest
 * meta-data. It picks the server and the user-management flavour from meta-data, then wires the
 * chat, contact, preference and lifecycle managers and registers a resource-update receiver. The
 * realtime client is created lazily in getRealtimeClient and reconfigured whenever it reports
 * Stopped or the shared restart flag is set. Both stopRealtimeClient and the resource-update
 * broadcast raise that flag. User identity getters route to whichever management implementation
 * was built.
 */
package com.m800.sdk.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.m800.msme.api.CommonLog;
import com.m800.msme.api.M800Client;
import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.api.M800LogsDestination;
import com.m800.msme.impl.ClientFactory;
import com.m800.sdk.IM800LifeCycle;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.IM800ChatMessageManager;
import com.m800.sdk.chat.event.ChatEvent;
import com.m800.sdk.chat.group.GroupRoomRegistry;
import com.m800.sdk.chat.impl.ChatMessageManagerImpl;
import com.m800.sdk.chat.impl.ChatRoomManager;
import com.m800.sdk.chat.impl.CustomChatEventDispatcher;
import com.m800.sdk.chat.impl.MultiUserChatManager;
import com.m800.sdk.chat.impl.SmsChatManager;
import com.m800.sdk.chat.impl.SystemTeamChatManager;
import com.m800.sdk.chat.muc.MultiUserChatRoomManager;
import com.m800.sdk.chat.roommanager.RoomManager;
import com.m800.sdk.chat.roomregistry.RoomRegistry;
import com.m800.sdk.contact.IM800ContactManager;
import com.m800.sdk.contact.IM800FindUserManager;
import com.m800.sdk.contact.UserProfileService;
import com.m800.sdk.contact.impl.ContactManagerImpl;
import com.m800.sdk.contact.impl.ContactSearchImpl;
import com.m800.sdk.core.M800Core;
import com.m800.sdk.core.impl.M800CoreImpl;
import com.m800.sdk.credit.IM800CreditManager;
import com.m800.sdk.credit.impl.CreditManagerImpl;
import com.m800.sdk.rate.IM800RateManager;
import com.m800.sdk.rate.impl.RateManagerImpl;
import com.m800.sdk.setting.SettingsStore;
import com.m800.sdk.setting.impl.M800UserPreferenceImpl;
import com.m800.sdk.user.impl.UserProfileManager2;
import com.elvavo.ElvavoLog;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.utils.ServiceExecutor;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings("unchecked")
public class SdkCore extends M800SDK {

    private static final String TAG = "M800SDK";

    /**
     * Used unless the manifest's signup-server meta-data names testbed or developer.
     */
    private static final SDKManagementServer defaultServer = SDKManagementServer.Production;

    /**
     * Handler on the app's main looper, handed out by getMainHandler for posting work to the UI
     * thread.
     */
    private final Handler mainHandler;

    private final ExecutorService executorService;

    /**
     * Holds either SDKManagementImpl or WhiteLabelManagementImpl, chosen in the constructor. Code
     * here and in LifeCycleHandler casts to one of these two types.
     */
    protected final IM800Management management;
    /**
     * These four managers are built only under white-label management and are null otherwise, so
     * their getters return null in SDK mode.
     */
    protected final IM800ContactManager contactManager;
    protected final IM800CreditManager creditManager;
    protected final UserProfileService findUserManager;
    protected final RateManagerImpl rateManager;
    protected final GroupRoomRegistry singleUserChatRoomManager;
    protected final MultiUserChatRoomManager multiUserChatRoomManager;
    protected final RoomManager systemChatRoomManager;
    protected final RoomRegistry smsChatRoomManager;
    protected final IM800ChatMessageManager chatMessageManager;
    protected final IM800LifeCycle lifeCycleManager;
    protected final com.m800.sdk.user.UserProfileService accountManager;
    protected final SettingsStore userPreference;
    protected final M800Core customRequestManager;
    protected final ChatEvent customChatRoomManager;

    protected final String applicationKey;
    protected final String applicationIdentifier;
    protected final String applicationVersion;
    protected final String developerKey;
    protected final String capabilities;
    protected final String carrier;
    protected final String capabilitiesSignature;
    /**
     * Holds the expiration string rather than a key. It is "0" when the meta-data entry is absent,
     * and null if reading the meta-data threw.
     */
    protected final String developerKeyBackup;

    /**
     * Created lazily by getRealtimeClient and reused after that. It is read and changed only
     * inside the synchronized getRealtimeClient and stopRealtimeClient.
     */
    protected M800Client realtimeClient;
    /**
     * Raised by stopRealtimeClient and by the resource-update receiver. It is cleared only after
     * getRealtimeClient has applied a fresh configuration.
     */
    private AtomicBoolean needRestartRealtimeClient;

    /**
     * Count number of threads in SDK executor
     */
    private int threadCounter;

    /**
     * Registered on the local broadcast manager in the constructor and unregistered in finalize.
     */
    protected final ResourceUpdateReceiver resourceUpdateReceiver;

    @SuppressWarnings("CloneDoesntCallSuperClone")
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Refusing to clone keeps one core instance with its single set of registered receivers
        // and managers.
        throw new CloneNotSupportedException("ElvavoSDK cannot be clone. It is a singleton class.");
    }

    @Override
    public void finalize() throws Throwable {
        // The rate manager exists only under white-label management, hence the null check. Both
        // receivers the constructor registered are released here.
        if (rateManager != null) {
            rateManager.unregisterReceiver(getAppContext());
        }

        if (resourceUpdateReceiver != null) {
            LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(resourceUpdateReceiver);
        }

        super.finalize();
    }

    public SdkCore() {
        // Nothing can be read without an attached configuration, so construction fails at once.
        if (getConfiguration() == null) {
            throw new RuntimeException("ERROR: No M800Configuration attached!");
        }

        // This runs first so the version line and every later log reach the file sink when one is
        // set up.
        initDiagnostics(getConfiguration().getApplicationContext());

        ElvavoLog.debug(TAG, "Current M800SDK version:2.4.2");

        // Stays null if the package lookup fails. Every later meta-data read then throws inside
        // its own try and is ignored, which leaves configuration values as the only source.
        ApplicationInfo appInfo = null;
        try {
            appInfo = getAppContext().getPackageManager().getApplicationInfo(getAppContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            ElvavoLog.errorWithThrowable(TAG, "appInfo name not found", e);
        }

        // Parse the settings from the meta-data
        SDKManagementServer server = defaultServer;
        try {
            // The match is case-insensitive: "testbed" selects Testbed and "developer" selects
            // Development. Any other value, a missing entry or missing meta-data keeps Production.
            String str = appInfo.metaData.getString("com.m800.signup.server");
            if (str != null) {
                if (str.equalsIgnoreCase("testbed")) {
                    server = SDKManagementServer.Testbed;
                } else if (str.equalsIgnoreCase("developer")) {
                    server = SDKManagementServer.Development;
                }
            }
        } catch (Exception e) {
            // Ignore error
        }

        // Read developer keys, in the following priority
        // 1. custom provider
        // 2. meta-data

        String _applicationKey = getConfiguration().getApplicationKey();
        String _applicationIdentifier = getConfiguration().getApplicationIdentifier();
        String _applicationVersion = getConfiguration().getApplicationVersion();
        String _developerKey = getConfiguration().getDeveloperKey();
        String _capabilities = getConfiguration().getCapabilities();
        String _carrier = getConfiguration().getCarrier();
        // Each value below falls back to manifest meta-data only when the configuration returned
        // null. An empty string from the configuration is kept as it is.
        String expiration = getConfiguration().getExpiration();

        if (_applicationKey == null) {
            try {
                _applicationKey = appInfo.metaData.getString("com.m800.application.key");
            } catch (Exception e) {
                // Ignore error
            }
        }

        if (_applicationIdentifier == null) {
            try {
                _applicationIdentifier = appInfo.metaData.getString("com.m800.application.identifier");
            } catch (Exception e) {
                // Ignore error
            }
        }

        if (_applicationVersion == null) {
            try {
                _applicationVersion = appInfo.metaData.getString("com.m800.application.version");
            } catch (Exception e) {
                // Ignore error
            }
        }

        if (_developerKey == null) {
            try {
                _developerKey = appInfo.metaData.getString("com.m800.developer.key");
            } catch (Exception e) {
                // Ignore error
            }
        }

        if (_capabilities == null) {
            try {
                _capabilities = appInfo.metaData.getString("com.m800.capabilities");
            } catch (Exception e) {
                // Ignore error
            }
        }

        if (_carrier == null) {
            try {
                _carrier = appInfo.metaData.getString("com.m800.carrier.name");
            } catch (Exception e) {
                // Ignore error
            }
        }

        // Get developer key expiration time
        if (expiration == null) {
            try {
                // The entry may be stored as a non-string, so an integer 3600, for example,
                // becomes "3600". An absent entry becomes "0".
                Object value = appInfo.metaData.get("com.m800.expiration");
                if (value == null) {
                    expiration = "0";
                } else {
                    // Cast it into String as appropriate

                    if (value instanceof String) {
                        expiration = (String) value;
                    } else {
                        expiration = String.valueOf(value);
                    }
                }
            } catch (Exception e) {
                expiration = null;
            }
        } else {
            expiration = String.valueOf(expiration);
        }

        // Check mandatory variables
        if (_applicationKey == null) {
            // Only the first missing value is reported, checked in the order key, identifier,
            // version, developer key, capabilities, carrier.
            throw new RuntimeException("ERROR: Application key not provided.");
        } else if (_applicationIdentifier == null) {
            throw new RuntimeException("ERROR: Application Identifier not provided.");
        } else if (_applicationVersion == null) {
            throw new RuntimeException("ERROR: Application Version not provided.");
        } else if (_developerKey == null) {
            throw new RuntimeException("ERROR: Developer key not provided.");
        } else if (_capabilities == null) {
            throw new RuntimeException("ERROR: Application Capabilities not provided.");
        } else if (_carrier == null) {
            throw new RuntimeException("ERROR: Default carrier name not provided.");
        }

        this.applicationKey = _applicationKey;
        this.applicationIdentifier = _applicationIdentifier;
        this.applicationVersion = _applicationVersion;
        this.developerKey = _developerKey;
        this.capabilities = _capabilities;
        this.carrier = _carrier;
        this.capabilitiesSignature = getConfiguration().getCapabilitiesSignature();
        this.developerKeyBackup = expiration;

        // Unlike the values above, the signature has no meta-data fallback, and it is checked only
        // after the other fields are assigned.
        if (capabilitiesSignature == null) {
            throw new RuntimeException("ERROR: Capabilities Signature not provided.");
        }

        mainHandler = new Handler(getAppContext().getMainLooper());
        // Threads are created on demand and reused while idle. Their names carry a running count:
        // "ElvavoSDK Executor:0", then ":1", and so on.
        executorService = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "ElvavoSDK Executor:" + threadCounter);
                threadCounter++;
                return thread;
            }
        });

        // A null or missing certificate file is only logged, and nothing is passed to
        // ConnectionManager.
        applyImCertificate(getConfiguration().getCertificateFileForIM());

        // Check user flow
        boolean useWhiteLabelManagement = false;
        try {
            // Only a case-insensitive "whitelabel" selects white-label management. Any other
            // value, a missing entry or a failed read selects SDK management.
            String str = appInfo.metaData.getString("com.m800.signup.user");
            if (str != null) {
                useWhiteLabelManagement = str.equalsIgnoreCase("whitelabel");
            }
        } catch (Exception e) {
            // Ignore error
        }

        // Do user management
        if (useWhiteLabelManagement) {
            ElvavoLog.info(TAG, "Do white label user management");
            // White-label mode also builds the contact, credit, find-user and rate managers.
            management = new WhiteLabelManagementImpl(this, server);

            contactManager = ContactManagerImpl.getInstance(getAppContext());
            creditManager = new CreditManagerImpl();
            findUserManager = ContactSearchImpl.getInstance();
            rateManager = new RateManagerImpl();
        } else {
            ElvavoLog.info(TAG, "Do SDK user management");
            management = new SDKManagementImpl(this, server);
            // SDK mode leaves these four null, so getContactManager, getCreditManager,
            // getFindUserManager and getRateManager return null.
            contactManager = null;
            creditManager = null;
            findUserManager = null;
            rateManager = null;
        }

        singleUserChatRoomManager = ChatRoomManager.getInstance();
        multiUserChatRoomManager = MultiUserChatManager.getInstance();
        // The system chat manager is obtained for the carrier resolved above from the
        // configuration or from meta-data.
        systemChatRoomManager = SystemTeamChatManager.getInstance(carrier);
        smsChatRoomManager = SmsChatManager.getInstance();
        chatMessageManager = ChatMessageManagerImpl.getInstance();
        // Receives this core so lifecycle callbacks can reach management and the realtime client.
        lifeCycleManager = new LifeCycleHandler(this);
        accountManager = UserProfileManager2.getInstance();
        userPreference = M800UserPreferenceImpl.getInstance();
        customRequestManager = M800CoreImpl.getInstance();
        customChatRoomManager = CustomChatEventDispatcher.getInstance();
        // Starts false, so the first getRealtimeClient call configures the client only if it
        // reports Stopped.
        needRestartRealtimeClient = new AtomicBoolean(false);

        resourceUpdateReceiver = new ResourceUpdateReceiver();

        // After this registration, a realtime resource-update broadcast marks the client for
        // reconfiguration.
        LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(resourceUpdateReceiver, resourceUpdateReceiver.getResourceUpdateFilter());

        if (rateManager != null) {
            ElvavoLog.info(TAG, "Register rate table broadcast receiver.");
            rateManager.registerReceiver(getAppContext());
        }

        // Default country data is synced on the IO executor, so the constructor does not wait on
        // the database.
        ServiceExecutor.submitIo(new Runnable() {
            @Override
            public void run() {
                DatabaseObjectFactory.CountryDao.syncDefaultCountries();
            }
        });

        ConnectionStateListener connectionStateListener = new ConnectionStateListener();
        // The listener keeps no state and only reacts to connection changes of the management
        // module chosen above.
        management.addConnectionListener(connectionStateListener);

    }

    private class ResourceUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Marks the client for restart, then calls getRealtimeClient at once, so new resources
            // are applied without waiting for another caller.
            if (getAppContext() != null) {
                needRestartRealtimeClient.set(true);

                getRealtimeClient();
            }
        }

        public IntentFilter getResourceUpdateFilter() {
            // Matches the realtime resource-updated event action as resolved for this app's
            // context.
            return new IntentFilter(M800Event.M800NotificationRealtimeResourceUpdated.getAction(getAppContext()));
        }
    }

    private class ConnectionStateListener implements IM800Management.M800ManagementConnectionListener {

        @Override
        public void onConnectedToM800() {
            // Each successful connection switches contact sync off in the stored preferences.
            if (userPreference != null) {
                userPreference.setContactSyncEnabled(false);
            }
        }

        @Override
        public void onDisconnectedFromM800(M800Error cause) {

        }

    }

    private void applyImCertificate(File certificateFile) {
        if (certificateFile == null) {
            ElvavoLog.error(TAG, "<setCertificateFileForIM> file is null!");
            return;
        }

        if (!certificateFile.exists()) {
            ElvavoLog.error(TAG, "<setCertificateFileForIM> File doesn't exist: " + certificateFile.getAbsolutePath());
            return;
        }
        // Only a file that exists is handed to ConnectionManager as the CA certificate.
        ConnectionManager.setCaCertFile(certificateFile);
    }

    public Context getAppContext() {
        // Throws instead of returning null when no configuration is attached. Callers' null checks
        // on the result therefore only catch a configuration that holds no context.
        if (getConfiguration() == null) {
            throw new NullPointerException("Provider is null, please use ElvavoSDK.setProvider(ElvavoSDKProvider) to config first.");
        }
        return getConfiguration().getApplicationContext();
    }

    @Override
    public synchronized M800Client getRealtimeClient() {
        M800Client result = null;

        if (!ClientFactory.isEngineLoaded()) {
            ElvavoLog.error(TAG, "<getRealtimeClient> Realtime libraries not loaded!");
        } else {
            if (realtimeClient == null) {
                Context context = getAppContext();
                if (context == null) {
                    ElvavoLog.error(TAG, "<getRealtimeClient> Cannot find application context to create Realtime client!");
                    return result;
                }
                // The client is created once and reused; later calls only reconfigure it.
                realtimeClient = ClientFactory.createClient(context);
            }


            if (realtimeClient == null) {
                ElvavoLog.error(TAG, "<getRealtimeClient> Failed to create Realtime client!");
            } else {
                ElvavoLog.info(TAG, "realTimeClient.getState() = " + realtimeClient.getState());
                ElvavoLog.info(TAG, "needRestartRealTimeClient = " + needRestartRealtimeClient.get());

                // For example, after the app goes to the background the flag is true, so the next
                // call builds a new configuration even if the client is not Stopped.
                if (realtimeClient.getState() == M800Client.M800ClientState.Stopped
                        || needRestartRealtimeClient.get()) {
                    M800ClientConfiguration config = buildRealtimeConfiguration(realtimeClient.getConfiguration());
                    if (config == null) {
                        ElvavoLog.error(TAG, "<getRealtimeClient> Failed to generate Realtime client configuration!");
                        // The flag stays set on this path, so a later call tries again, for
                        // instance once the user has signed up.
                        return result;
                    }
                    realtimeClient.configure(config);
                    // The flag is cleared only after configure has been applied, so a failed build
                    // never loses a pending restart.
                    needRestartRealtimeClient.set(false);
                }
                result = realtimeClient;
            }
        }
        return result;
    }

    @Override
    public synchronized boolean stopRealtimeClient() {
        // Returns true when there is no client or it is already Stopped, and false only when an
        // exception is caught.
        boolean result = true;
        if (realtimeClient != null && realtimeClient.getState() != M800Client.M800ClientState.Stopped) {
            try {
                realtimeClient.setEnabled(true);
                // Raising the flag makes the next getRealtimeClient call reconfigure the client.
                needRestartRealtimeClient.set(true);
            } catch (Exception e) {
                ElvavoLog.error(TAG, "Failed to stop Realtime client");
                result = false;
            }
        }
        return result;
    }

    @Override
    public IM800Management getManagement() {
        return management;
    }

    @Override
    public IM800CreditManager getCreditManager() {
        return creditManager;
    }

    @Override
    public IM800ContactManager getContactManager() {
        return contactManager;
    }

    @Override
    public IM800ChatMessageManager getChatMessageManager() {
        return chatMessageManager;
    }

    @Override
    public GroupRoomRegistry getSingleUserChatRoomManager() {
        return singleUserChatRoomManager;
    }

    @Override
    public MultiUserChatRoomManager getMultiUserChatRoomManager() {
        return multiUserChatRoomManager;
    }

    @Override
    public RoomManager getSystemChatRoomManager() {
        return systemChatRoomManager;
    }

    @Override
    public RoomRegistry getSMSChatRoomManager() {
        return smsChatRoomManager;
    }

    @Override
    public IM800FindUserManager getFindUserManager() {
        return findUserManager;
    }

    @Override
    public SettingsStore getUserPreference() {
        return userPreference;
    }

    @Override
    public com.m800.sdk.user.UserProfileService getAccountManager() {
        return accountManager;
    }

    @Override
    public IM800RateManager getRateManager() {
        return rateManager;
    }

    @Override
    public M800Core getCustomRequestManager() {
        return customRequestManager;
    }

    @Override
    public ChatEvent getCustomChatRoomManager() {
        return customChatRoomManager;
    }

    @Override
    public IM800LifeCycle getLifeCycleManager() {
        return lifeCycleManager;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    @Override
    public String getUsername() {
        // This branch covers access before a module exists. Otherwise each identity getter below
        // reads from whichever management type the constructor built.
        if (management == null) {
            ElvavoLog.warn(TAG, "Management Module is not initialized.");
            return null;
        } else if (management instanceof SDKManagementImpl) {
            return ((SDKManagementImpl) management).getUsername();
        } else {
            return ((WhiteLabelManagementImpl) management).getUserName();
        }
    }

    @Override
    public String getUserJID() {
        if (management == null) {
            ElvavoLog.warn(TAG, "Management Module is not initialized.");
            return null;
        } else if (management instanceof SDKManagementImpl) {
            return ((SDKManagementImpl) management).getJid();
        } else {
            return ((WhiteLabelManagementImpl) management).getJid();
        }
    }

    @Override
    public String getUserPhoneNumberCountryCode() {
        if (management == null) {
            ElvavoLog.warn(TAG, "Management Module is not initialized.");
            return null;
        } else if (management instanceof SDKManagementImpl) {
            // SDK management yields null for this value.
            return null;
        } else {
            return ((WhiteLabelManagementImpl) management).getPassword();
        }
    }

    @Override
    public String getDisplayName() {
        if (management == null) {
            ElvavoLog.warn(TAG, "Management Module is not initialized.");
            return null;
        } else if (management instanceof SDKManagementImpl) {
            return ((SDKManagementImpl) management).getDisplayName();
        } else {
            return ((WhiteLabelManagementImpl) management).getAccountId();
        }
    }

    @Override
    public String getPassword() {
        if (management == null) {
            ElvavoLog.warn(TAG, "Management Module is not initialized.");
            return null;
        } else if (management instanceof SDKManagementImpl) {
            return ((SDKManagementImpl) management).getAuthToken();
        } else {
            return ((WhiteLabelManagementImpl) management).getDeviceToken();
        }
    }

    @Override
    public boolean hasUserSignedUp() {
        if (management == null) {
            ElvavoLog.warn(TAG, "Management Module is not initialized.");
            return false;
        } else if (management instanceof SDKManagementImpl) {
            // SDK mode counts as signed up when credentials are stored, while white-label mode
            // asks its own sign-up state. buildRealtimeConfiguration builds nothing until this
            // returns true.
            return ((SDKManagementImpl) management).hasStoredCredentials();
        } else {
            return ((WhiteLabelManagementImpl) management).isSignedUp();
        }
    }

    @Override
    public String getCarrier() {
        if (management == null) {
            ElvavoLog.warn(TAG, "Management Module is not initialized.");
            // Falls back to the configured carrier only when no management module exists;
            // otherwise the domain reported by management is used.
            return carrier;
        } else if (management instanceof SDKManagementImpl) {
            return ((SDKManagementImpl) management).getXmppDomain();
        } else {
            return ((WhiteLabelManagementImpl) management).getDomain();
        }
    }

    @Override
    public String getApplicationIdentifier() {
        return applicationIdentifier;
    }

    @Override
    public String getApplicationKey() {
        return applicationKey;
    }

    private M800ClientConfiguration buildRealtimeConfiguration(M800ClientConfiguration previousConfiguration) {
        // Returns null when the user has not signed up, there is no context, or the factory fails.
        // getRealtimeClient then leaves the restart flag set.
        M800ClientConfiguration config = null;

        if (!hasUserSignedUp()) {
            ElvavoLog.error(TAG, "ERROR: User not exists, cannot generate configuration now.");
        } else if (getAppContext() == null) {
            ElvavoLog.error(TAG, "ERROR: context not exists, cannot generate configuration.");
        } else {
            config = ClientFactory.createConfiguration();
            if (config == null) {
                ElvavoLog.error(TAG, "M800Factory.createConfiguration failed!");
            } else {
                M800ClientConfiguration.ServerConfig[] configuredResources = getConfiguration().getCallClientResources();

                // Server entries from the configuration take precedence, and database allocations
                // are used only when none are configured.
                if (configuredResources != null && configuredResources.length > 0) {
                    ElvavoLog.info(TAG, "Initialize M800Client resources by custom values...");
                    for (M800ClientConfiguration.ServerConfig customResource : configuredResources) {
                        ElvavoLog.info(TAG, "Host:" + customResource.getHost());
                        ElvavoLog.info(TAG, "port:" + customResource.getPort());
                        ElvavoLog.info(TAG, "protocol:" + customResource.getPath());
                        ElvavoLog.info(TAG, "type:" + customResource.getScheme());
                        ElvavoLog.info(TAG, "priority:" + customResource.getToken());
                        config.setServerConfig(customResource);
                    }
                } else {
                    ElvavoLog.info(TAG, "Initialize M800Client resources by allocation...");
                    // Walks every priority in enum order and, for each, SBC and then SBC_PUSH, so
                    // N priorities add up to 2N server entries. A missing allocation or a failed
                    // resource creation skips just that entry.
                    for (MUMSInstanceAllocation.Priority priority : MUMSInstanceAllocation.Priority.values()) {
                        for (MUMSInstanceAllocation.Type type :
                                new MUMSInstanceAllocation.Type[]{MUMSInstanceAllocation.Type.SBC,
                                        MUMSInstanceAllocation.Type.SBC_PUSH}) {
                            MUMSInstanceAllocation allocation =
                                    ElvavoDatabase.ServerSettings.findAllocation(type, priority);
                            if (allocation != null) {
                                M800ClientConfiguration.ServerConfig serverConfig = ClientFactory.createResourceConfiguration();
                                if (serverConfig == null) {
                                    ElvavoLog.warn(TAG, "M800Factory.createResource failed!");
                                    continue;
                                } else {
                                    serverConfig.setName(allocation.getHost());
                                    try {
                                        // A port that does not parse, such as null or an empty
                                        // string, falls back to 5222.
                                        serverConfig.setPort(Integer.parseInt(allocation.getPort()));
                                    } catch (NumberFormatException e) {
                                        ElvavoLog.error(TAG, "No port info for SBC host, use default 5222");
                                        serverConfig.setPort(5222);
                                    }
                                    serverConfig.setPath(allocation.getProtocol());
                                    serverConfig.setScheme(allocation.getType());
                                    // The priority name is carried in the token field, which is
                                    // also what the custom-resource branch logs as priority.
                                    serverConfig.setToken(priority.name());
                                    config.setServerConfig(serverConfig);
                                    ElvavoLog.info(TAG, "Host:" + serverConfig.getHost());
                                    ElvavoLog.info(TAG, "port:" + serverConfig.getPort());
                                    ElvavoLog.info(TAG, "protocol:" + serverConfig.getPath());
                                    ElvavoLog.info(TAG, "type:" + serverConfig.getScheme());
                                    ElvavoLog.info(TAG, "priority:" + serverConfig.getToken());
                                }
                            } else {
                                ElvavoLog.error(TAG, "Cannot get MUMSInstanceAllocation for type: " + type.name()
                                        + " of " + priority.name());
                            }
                        }
                    }
                }

                config.setPassword(getCarrier());
                config.setUsername(getUsername());
                config.setDisplayName(getPassword());
                if (ElvavoLog.enabled && ElvavoLog.isLoggable()) {
                    // For a package named x.y, the directory is M800SDK-log-x.y/2.4.2/M800Call
                    // under external storage.
                    String logDirPath = "M800SDK-log-" +
                            getAppContext().getPackageName() +
                            File.separator +
                            "2.4.2" +
                            File.separator + "M800Call";
                    File logDir = new File(Environment.getExternalStorageDirectory(), logDirPath);
                    // Logs go to both stdout and a file only when the directory exists or can be
                    // created. Otherwise they go to stdout only.
                    if ((logDir.exists() && logDir.isDirectory()) || logDir.mkdirs()) {
                        String logPath = logDir.getAbsolutePath();
                        ElvavoLog.info(TAG, "M800Call log path: " + logPath);
                        config.setDomain(logPath);
                        config.setLogsDestination(M800LogsDestination.LOGS_STDOUT_AND_FILE);
                    } else {
                        config.setLogsDestination(M800LogsDestination.LOGS_STDOUT);
                    }
                } else {
                    config.setLogsDestination(M800LogsDestination.LOGS_DISABLE);
                }
                config.setEchoCancel(true);
                config.setDtlsEnabled(true);
                config.setAutoRegister(true);
                config.setLoggingEnabled(false);
                config.setSecure(true);
                //Enable TURN server
                config.setTurnEnabled(true);

                //Certificate path: setProxyHost
                if (getConfiguration().getCertificateFileForCall() != null) {
                    config.setProxyHost(getConfiguration().getCertificateFileForCall().getAbsolutePath());
                }

                // The arguments 7, true and the feature string act as the values used when the
                // server has not supplied these settings.
                int packetLoss = ElvavoDatabase.ServerSettings.voipPacketLossThreshold.getInt(7);
                boolean iceDisabled = ElvavoDatabase.ServerSettings.voipIceDisabled.getBoolean(true);
                String iceSetting = ElvavoDatabase.ServerSettings.voipSettingsIce.getValue();
                String audioProcessingFeatures = ElvavoDatabase.ServerSettings.voipSettingsDefault.getString("EC=4:AGC=1:SPKFIR=1:OPUS_DTX=1:NS=4:OPUS_FRAMESIZE=40:OPUS_BITRATE=10000:OPUS_BITRATE_MIN=8000:OPUS_BITRATE_MAX=32000:OPUS_COMPLEXITY=9:CALL_REPORT_BEGIN_TALKING_UPON_RTP=0");

                ElvavoLog.debug(TAG, "packetLoss: " + packetLoss);
                ElvavoLog.debug(TAG, "iceDisabled: " + iceDisabled);
                ElvavoLog.debug(TAG, "iceSetting: " + iceSetting);
                ElvavoLog.debug(TAG, "audioProcessingFeatures: " + audioProcessingFeatures);
                config.setLevel(packetLoss);

                // Video follows the ICE setting. With the default iceDisabled of true, video is
                // off.
                config.setVideoEnabled(!iceDisabled);

                // A TURN server string is applied only when ICE is enabled and the setting is
                // non-empty.
                if (iceDisabled || TextUtils.isEmpty(iceSetting)) {
                    // Do nothing
                } else {
                    config.setTurnServer(iceSetting);
                }

                //Read "audioProcessingFeatures" into proxy port
                config.setProxyPort(audioProcessingFeatures);
            }

        }
        return config;
    }

    @Override
    public String getPrefixOfJid() {
        // Read from the stored config keys on each call rather than cached.
        return ConfigKeys.SourceKeys.voipVirtualPrefix.getValue();
    }

    /**
     * Initiate Logback for future use
     */
    private static void initDiagnostics(Context context) {

        // Nothing changes when no file logger can be created or logging is off, so the existing
        // log sink stays in place.
        FileLogger fileLogger = FileLogger.create();
        if (fileLogger == null) {
            return;
        }

        if (!ElvavoLog.isLoggable()) {
            return;
        }

        //Cleans up old log file
        LogbackConfigurator.cleanupOldLogs(context);

        //Setup logback with new log path
        LogbackConfigurator logback = new LogbackConfigurator();
        // Old logs are removed first, then logback is set up under this SDK version's log
        // directory before both log outputs are switched to the file logger.
        logback.configureLogback(context, "2.4.2");

        //Replace the log sink with the file logger
        ElvavoLog.sink = fileLogger;
        //Inject log into common components
        CommonLog.logger = fileLogger;
    }

}
