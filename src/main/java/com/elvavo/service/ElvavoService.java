/*
 * Android service that owns the client connection and keeps it running. onCreate prepares the
 * database and sync accounts, creates the connection that onBind hands to clients, schedules a
 * repeating two-minute alarm that restarts the service, observes changes to the contacts, and
 * starts heartbeat broadcasts for the push service. onStartCommand acts on the ORIGIN extra:
 * shutdown disconnects, and the other origins except boot check the network and restart
 * reconnection. The first roster change replaces the roster listener with a receiver for server
 * pushes asking for an address book sync, and onDestroy cancels the alarms, unregisters the
 * observer and disposes of the connection.
 */
package com.elvavo.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.google.common.base.Strings;
import com.elvavo.ElvavoLog;
import com.elvavo.account.ContactSyncTask;
import com.elvavo.account.SyncService;
import com.elvavo.connect.ElvavoRoster;
import com.elvavo.connect.UserSearchHandler;
import com.elvavo.connect.listener.RosterListener;
import com.elvavo.connect.impl.ConnectionConfiguration;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.connect.impl.ElvavoConnectMassMarketImpl;
import com.elvavo.connect.impl.MessageQueueHandler;
import com.elvavo.database.AppDatabase;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.notification.ElvavoPushNotificationType;
import com.elvavo.roster.ElvavoRosterSource;
import com.elvavo.utils.ServiceExecutor;

public class ElvavoService extends Service implements RosterListener{
    private static final String TAG = ElvavoService.class.getSimpleName();
    
    /**
     * Both intents are broadcast by repeating alarms while the heartbeat runs.
     */
    private static final Intent gtalkHeartbeatIntent = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
    private static final Intent mcsHeartbeatIntent = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");
    /**
     * Registered once in onCreate and unregistered in onDestroy.
     */
    private ContactChangeObserver contactObserver;
    
    /** ORIGIN value of the periodic keep alive intent **/
    protected String keepAliveAction = "KEEP_ALIVE_TIMER";
    
    /**
     * Created once in onCreate, returned from onBind, and set back to null in onDestroy.
     */
    private ConnectionManager connection = null;
    /**
     * Elapsed-realtime stamp of the last forced disconnect on a connectivity change; it limits
     * those disconnects to one per second.
     */
    private long lastKeepAliveMillis = 0L;
    private PendingIntent keepAlivePending = null;
    private PendingIntent gtalkHeartbeatPending = null, mcsHeartbeatPending = null;
    /**
     * Heartbeat interval in milliseconds as computed at the last start; it is -1 before any start
     * and is compared with the current setting in tryToStartGcmKeepAlive.
     */
    private int gcmHeartbeatInterval = -1;
    
    public ElvavoService() {
        ElvavoLog.info(TAG, "Into Constructor...");
    }

    /**
     * Binding clients receive the connection itself as the binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        ElvavoLog.info(TAG, "onBind... " + action);
        return connection;
    }
    
    /**
     * The database is initialized before the current user is read. With no user, the database and
     * all sync accounts are reset before the account is created again. ServiceExecutor is
     * initialized before its main handler is used for the observer. The connection is created only
     * if none exists and is also handed to ContactSyncTask. The roster listener is added only when
     * the connection is a UserSearchHandler.
     */
    @Override
    public void onCreate() {
        ElvavoLog.info(TAG, "start onCreate~~~");
        super.onCreate();

        MessageQueueHandler.getInstance().registerQueueProviders();

        AppDatabase.initialize(getApplicationContext());
        String userName = ElvavoDatabase.UserSettings.currentUser.getString();
        if(TextUtils.isEmpty(userName)) { // no user yet: reset the database and the sync accounts
        	AppDatabase.resetDatabase(getApplicationContext());
			
            SyncService.deleteAllSyncAccount(getApplicationContext());
        }
        
        // create sync account if not exist
        SyncService.createContactSyncAccount(getApplicationContext());
        
        ServiceExecutor.init(this);
        
        if(connection == null) {
            ConnectionConfiguration config = new ConnectionConfiguration(this);
            connection = new ElvavoConnectMassMarketImpl(config);

            // Hand the new connection to the account package
            ContactSyncTask.setConnection(connection);
        }
        
        ElvavoLog.info(TAG, "Binder instance is ready");
        
        scheduleKeepAlive();
        
        if(connection instanceof UserSearchHandler) {
            connection.getRoster().addRosterListener(this);
        }
        
        ElvavoDatabase.ServerSettings.freshStartup.set(true);
        
        if(null == contactObserver) {
            contactObserver = new ContactChangeObserver(ServiceExecutor.getMainHandler());
            
            getContentResolver().registerContentObserver(
                    ContactsContract.Data.CONTENT_URI, false, contactObserver);
        }
        
        startGcmKeepAlive();
    }

	/**
	 * The field and the shared ConnectionManager instance are cleared before the old connection is
	 * disposed, so neither still refers to it while it shuts down.
	 */
	@Override
	public void onDestroy() {
		ElvavoLog.error(TAG, "start onDestroy~~~");
		cancelKeepAlive();
        stopGcmKeepAlive();
        
        ConnectionManager oldConnection = connection;
        
        getContentResolver().unregisterContentObserver(contactObserver);

		connection = null;
        
        ConnectionManager.clearInstance();
        
        if(oldConnection != null){
			oldConnection.dispose();
		}
	}

    @Override
    public boolean onUnbind(Intent intent) {
        ElvavoLog.error(TAG, "start onUnbind~~~");
        return super.onUnbind(intent);
    }
    
    /**
     * A null intent, as on a sticky restart, gets the origin "Unknown Origin" and takes the
     * keep-alive branch. BOOT_COMPLETED only logs. The method always returns START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String origin = null;
        if (intent != null)
            origin = intent.getStringExtra("ORIGIN");
        if (Strings.isNullOrEmpty(origin))
            origin = "Unknown Origin";

        ElvavoLog.debug(TAG, "onStartCommand for " + origin);

        if ("BOOT_COMPLETED".equals(origin)) {
            ElvavoLog.debug("onStartCommand: BOOT_COMPLETED");
        } else if ("ACTION_SHUTDOWN".equals(origin)) {            
            if (connection != null)
                connection.disconnectInBackground();
        } else {
        	ElvavoLog.debug(TAG, "onStartCommand for Network_keep_alive_routine");
			// Periodical keep-alive to check if we are alive
			ConnectivityManager mgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no connectivity service or no active network, nothing is done until the next
			// start.
			if (mgr == null) {
				// TODO: We are unsure network status, what we should do?
				return START_STICKY;
			}

			NetworkInfo info = mgr.getActiveNetworkInfo();
			if (info == null) {
				// TODO: We are unsure network status, what we should do?
				return START_STICKY;
			}

			MessageQueueHandler.getInstance().registerQueueProviders();

			if (connection != null
					&& connection.getAppStateManager() != null) {

				// Reconnection is attempted only when the user is active or the connection is to
				// be kept, and only while the active network is connected.
				if (connection.getAppStateManager().isUserActive() || connection.getAppStateManager().shouldKeepConnection()) {
					// If we have a network access
					if (NetworkInfo.State.CONNECTED != info.getState()) {						
						ElvavoLog.debug(TAG, "Network not available");
						return START_STICKY;
					}

					ElvavoLog.debug(TAG, "WIFI is available now, starting reconnection, from ElvavoService");
					if ("CONNECTIVITY_CHANGED".equals(origin)) {
						// A CONNECTIVITY_CHANGED start first forces a disconnect and marks a fresh
						// startup, at most once per second. With the last one at 5000 ms and now
						// 5600 ms, the disconnect is skipped, but startReconnection still runs.
						if (SystemClock.elapsedRealtime() - lastKeepAliveMillis > 1000L) {
							lastKeepAliveMillis = SystemClock.elapsedRealtime();
							connection.disconnectInBackground();
							ElvavoDatabase.ServerSettings.freshStartup.set(true);
						}
					}

					connection.getAppStateManager().startReconnection();
				}
			}
		}

        return START_STICKY;
    }

    private synchronized void cancelKeepAlive() {
        if (keepAlivePending != null) {
            AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            alarmMgr.cancel(keepAlivePending);
            keepAlivePending = null;
        }
    }

    /**
     * Any earlier alarm is cancelled first. The RTC_WAKEUP alarm first fires 120000 ms from now
     * and then every 120000 ms. Each time, it starts this service with ORIGIN set to
     * keepAliveAction, which takes the keep-alive branch of onStartCommand.
     */
    private synchronized void scheduleKeepAlive() {
        AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        if (keepAlivePending != null) {
            alarmMgr.cancel(keepAlivePending);
            keepAlivePending = null;
        }
        
        // keep alive every 2 minutes
        Intent notificationIntent = new Intent(this, ElvavoService.class);
        notificationIntent.putExtra("ORIGIN", keepAliveAction);
        keepAlivePending = PendingIntent.getService(this, 0, notificationIntent, 0);

        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 120000L,
                120000L,
                keepAlivePending);
    }
    
    /**
     * Null pending intents are what tryToStartGcmKeepAlive reads as a stopped heartbeat.
     */
    private synchronized void stopGcmKeepAlive() {
        ElvavoLog.debug("stopGcmKeepAlive");
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        if (gtalkHeartbeatPending != null) {
            alarmManager.cancel(gtalkHeartbeatPending);
            gtalkHeartbeatPending = null;
        }
        if (mcsHeartbeatPending != null) {
            alarmManager.cancel(mcsHeartbeatPending);
            mcsHeartbeatPending = null;
        }
    }

    /**
     * Always stops the running heartbeat first. Without a push token, or with an interval that is
     * not positive, it stays stopped. The setting is in seconds, so the default 180 gives 180000
     * ms and a setting of 30 gives 30000 ms. The field is assigned before the check, so a
     * non-positive interval is remembered as well.
     */
    private synchronized void startGcmKeepAlive() {
        ElvavoLog.debug("startGcmKeepAlive");
        stopGcmKeepAlive();

        if (Strings.isNullOrEmpty(ElvavoDatabase.ServerSettings.gcmPushToken.get())) {
            ElvavoLog.info("Not going to start GCM keep alive as user without GCM token");
            return;
        }

        // interval in seconds, 180 by default
        gcmHeartbeatInterval = ElvavoDatabase.ServerSettings.gcmHeartbeatIntervalSeconds.getInt(180) * 1000;
        if (gcmHeartbeatInterval <= 0) {
            ElvavoLog.info("mGcmHeartbeatInterval is not positive number. Not going to start GCM keep alive");
            return;
        }

        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        // Both use request code 0, but their intents have different actions, so the two pending
        // intents stay separate.
        gtalkHeartbeatPending = PendingIntent.getBroadcast(this, 0, gtalkHeartbeatIntent, 0);
        mcsHeartbeatPending = PendingIntent.getBroadcast(this, 0, mcsHeartbeatIntent, 0);

            
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + gcmHeartbeatInterval,
            gcmHeartbeatInterval,
            gtalkHeartbeatPending
        );
        
        alarmManager.setRepeating(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + gcmHeartbeatInterval,
            gcmHeartbeatInterval,
            mcsHeartbeatPending
        );

        ElvavoLog.debug("Start GCM heartbeat with interval : " + gcmHeartbeatInterval);
    }
    
    
    /**
     * Restarts the heartbeat when either pending intent is missing or the interval setting differs
     * from the last one computed: for example, 180000 last time and a setting now of 240 gives
     * 240000 and a restart. Without a token the intents stay null, so every call tries again and
     * stops at the token check.
     */
    private void tryToStartGcmKeepAlive() {
        ElvavoLog.debug("tryToStartGcmKeepAlive");
        
        boolean isStopped = (null == gtalkHeartbeatPending
            || null == mcsHeartbeatPending);

        int interval = ElvavoDatabase.ServerSettings.gcmHeartbeatIntervalSeconds.getInt(180) * 1000;
        boolean isIntervalChanged = interval != gcmHeartbeatInterval;
        if (isIntervalChanged || isStopped) {
            startGcmKeepAlive();
        } else {
            ElvavoLog.debug("GCM keep alive is already running well.");
        }
    }
    
    /**
     * Called for every roster response until the listener is removed in onRosterEntryChanged or
     * onRosterChanged, after which this retry no longer happens.
     */
    @Override
    public void onRosterLoaded(ElvavoRosterSource source) {
        //on each received roster response,
        //we should try to start the GCM keep alive
        tryToStartGcmKeepAlive();
    }

    /**
     * After the listener is removed, no further roster callbacks arrive, so the receiver is
     * registered only on the first change.
     */
    @Override
    public void onRosterEntryChanged(ElvavoRosterSource source, String jid, String type) {
        // register the syncAddressBook receiver, then stop listening to the roster
        IntentFilter filter = new IntentFilter();
        filter.addAction(ElvavoPushNotificationType.SyncAddressBook.getBroadCastAction(this));
        this.registerReceiver(syncAddressBookReceiver,filter);
        ElvavoLog.debug(TAG + ":onQueryRosterCompleted", "Register SyncAddressReceiver to intercept all syncAddressBook notification");
        connection.getRoster().removeRosterListener(this);
    }
    
    /**
     * Does the same switch from roster listener to receiver as onRosterEntryChanged, whichever of
     * the two comes first.
     */
    @Override
    public void onRosterChanged(ElvavoRosterSource source, int elvavoRosterCode) {
        // register the syncAddressBook receiver, then stop listening to the roster
        IntentFilter filter = new IntentFilter();
        filter.addAction(ElvavoPushNotificationType.SyncAddressBook.getBroadCastAction(this));
        this.registerReceiver(syncAddressBookReceiver,filter);
        ElvavoLog.debug(TAG + ":OnRosterFailed", "Register SyncAddressReceiver to intercept all syncAddressBook notification");
        connection.getRoster().removeRosterListener(this);
    }
    
    @Override
    public void onFriendRequest(String jid, ElvavoRoster.AddFriendRequestDirection direction, boolean b) {
        
    }
        
    /**
     * The connection is cast to ElvavoConnectMassMarketImpl whenever it is a UserSearchHandler. A
     * sync is requested only when createChannel returns false. The "full" extra is a string:
     * "true" in any case asks for a full sync, and a missing or other value asks for a sync that
     * is not full.
     */
    private BroadcastReceiver syncAddressBookReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if(connection instanceof UserSearchHandler) {
                if (!((ElvavoConnectMassMarketImpl) connection).createChannel()) {
                    
                    Bundle extras = intent.getExtras();
                    String needFullSync = extras == null ? null : extras.getString("full");
                    boolean fullSync = false;
                    if (!Strings.isNullOrEmpty(needFullSync) && Boolean.valueOf(needFullSync)) {
                        fullSync = true;
                    }
                    
                    if (fullSync) {
                        ElvavoLog.debug(TAG,"System Notification: syncAddressBook with full sync flag set");
                    } else {
                        ElvavoLog.debug(TAG, "System Notification: syncAddressBook with NO full sync");
                    }

                    ElvavoLog.debug(TAG, "calling syncAddressBook for Server PUSH");
                    ((ElvavoConnectMassMarketImpl) connection).requestAddressBookSync(fullSync);
                }
            }
        }
    };
    
    /**
     * Throttles address book syncs on changes to the contacts, with exponential backoff. After
     * each sync the interval doubles while it is below the maximum: 60000, 120000, 240000, 480000,
     * then 960000 ms, where it stays. A change that arrives after the interval, with none pending,
     * resets the interval to one minute. Changes inside the interval are collapsed into one
     * delayed sync. The callbacks and the delayed runnable run on the same handler, so the fields
     * are not read concurrently.
     */
    private class ContactChangeObserver extends ContentObserver{
        private final long minIntervalMs = 60000; // minimum 1 min between each sync
        private final long maxIntervalMs = 16 * 60000;
        private final int backoffFactor = 2;
        
        private final Handler handler;
        private long currentIntervalMs;
        private long lastChangeMillis;
        private boolean pendingChange;

        public ContactChangeObserver(Handler handler) {
            super(handler);
            this.handler = handler;
            currentIntervalMs = minIntervalMs;
            lastChangeMillis = 0;
            pendingChange = false;
        }
        
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            ElvavoLog.debug(TAG, "onChange. SelfChange = " + selfChange);
            
            // Changes caused by this app are ignored.
            if (!selfChange){
                if ((SystemClock.elapsedRealtime() - lastChangeMillis) >= currentIntervalMs){
                    // A pending change means a change came in during the interval, so the
                    // backed-off interval is kept instead of being reset.
                    if (!pendingChange){
                        currentIntervalMs = minIntervalMs;
                    }
                    pendingChange = false;
                    ElvavoLog.debug(TAG,"contact changed, observer is:"+this.toString());
                    if (null != connection && null != connection.asMassMarket()) {
                        connection.asMassMarket().syncAddressBook(true, false);
                    }
                    if (currentIntervalMs < maxIntervalMs)
                        currentIntervalMs *= backoffFactor;
                    lastChangeMillis = SystemClock.elapsedRealtime();
                } else{
                    // Only the first change inside the interval posts a delayed check; later ones
                    // just leave pendingChange set. For example, with the last sync at 100000 ms,
                    // an interval of 120000 ms and a change at 150000 ms, the check runs 70000 ms
                    // later.
                    if (!pendingChange) {
                        // sync the change once the interval has passed, unless another change
                        // syncs it first
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // If a sync already ran in the meantime, pendingChange is false
                                // and the delayed check does nothing.
                                if (pendingChange) {
                                    onChange(false);
                                }
                            }
                        }, currentIntervalMs - (SystemClock.elapsedRealtime() - lastChangeMillis));
                    }
                    pendingChange = true;
                }
            }
        }
    }
}
