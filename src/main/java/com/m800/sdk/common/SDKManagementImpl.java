/*
 * Manages a user account through one UserAccountClient. It copies the server hosts and credentials
 * into persisted settings and builds the client from them. It then forwards sign-up, deactivation,
 * push-token, number-validation, identity and presence requests to that client. Each asynchronous
 * reply becomes a ResultListener or management callback posted to the main-thread handler.
 * Connection events from the client are sent again as local broadcasts and passed to the
 * registered connection listeners. Incoming pushes are routed either to the lifecycle handler, for
 * calls, or to the notification listeners; after deactivation or clearAllUserData() the client is
 * disposed and rebuilt by configureConnection().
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
import com.m800.sdk.a.UserAccountClient;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.Channel;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.ElvavoPacketError;
import com.elvavo.channel.packet.ElvavoPresence;
import com.elvavo.channel.packet.ManagementResponseIQ;
import com.elvavo.connect.impl.ConnectionConfiguration;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.AppDatabase;
import com.elvavo.database.ElvavoDatabase.SdkSettings;
import com.elvavo.database.ElvavoDatabase.ServerSettings;
import com.elvavo.database.ElvavoDatabase.UserSettings;
import com.elvavo.json.JsonMapper;
import com.elvavo.management.messages.MUMSNumberValidationResponse;
import com.elvavo.management.messages.enums.ValidationType;
import com.elvavo.notification.ElvavoPushNotificationType;
import com.elvavo.notification.NotificationFilter;
import com.elvavo.notification.PushNotification;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ElvavoStringUtils;

import java.util.Map;
import java.util.Set;

public class SDKManagementImpl implements IM800Management, ResultCallbacks {

	/**
	 * Not final because configureConnection() replaces it. Every public operation dereferences it,
	 * which works because the constructor builds the first client before any method can be called.
	 */
	private UserAccountClient connectionService;

	/**
	 * A copy-on-write set, so handleRemoteNotification can iterate it while other threads add or
	 * remove listeners, with no lock. Adding the same listener twice keeps one entry.
	 */
	private final Set<M800NotificationListener> notificationListeners;

	/**
	 * Also copy-on-write. Registration and the posting code in ConnectionStateListener
	 * additionally synchronize on this set.
	 */
	private final Set<M800ManagementConnectionListener> connectionListeners;

	private final SdkCore clientContext;

	/**
	 * Bound to the application's main looper and used for notification and connection listener
	 * dispatch. Result callbacks go through clientContext.getMainHandler() instead.
	 */
	private final Handler mainHandler;

	/**
	 * Supplies the XMPP and HTTP sign-up hosts and ports, which configureConnection() copies into
	 * settings each time it runs.
	 */
	private final SDKManagementServer serverConfig;

	/**
	 * The order of steps matters. The listener sets and mainHandler exist before the client is
	 * built, and serverConfig is assigned before configureConnection() reads it. The fresh-startup
	 * flag is set only after the client has been created.
	 */
	SDKManagementImpl(SdkCore sdkContext, SDKManagementServer server) {
		clientContext = sdkContext;
		notificationListeners = Sets.newCopyOnWriteArraySet();
		connectionListeners = Sets.newCopyOnWriteArraySet();
		mainHandler = new Handler(sdkContext.getAppContext().getMainLooper());

		serverConfig = server;

		configureConnection();

		ServerSettings.freshStartup.set(true);
	}

	/**
	 * Builds a new client from a fresh configuration and the current settings. It is called from
	 * the constructor, after a successful deactivation, from clearAllUserData(), and from
	 * doUpdatePushToken when no client exists. It does not dispose the previous client, so callers
	 * that replace one call dispose() first.
	 */
	private void configureConnection() {
		ConnectionConfiguration configuration = new ConnectionConfiguration(
				clientContext.getAppContext());

		// The level is stored first and then read back, so ElvavoLog runs at the persisted setting.
		SdkSettings.debugLevel.set(2);
		ElvavoLog.setLogLevel(SdkSettings.debugLevel.getInt());

		// Application credentials and registration values come from the SdkCore fields. They are
		// saved through the configuration before the client is created from it.
		configuration.saveApplicationCredentials(clientContext.applicationVersion,
				clientContext.applicationIdentifier,
				clientContext.applicationKey);
		configuration.saveRegistration(clientContext.developerKey,
				clientContext.capabilities, clientContext.developerKeyBackup,
				clientContext.carrier, clientContext.capabilitiesSignature);

		// Fixed connection options: no compression, automatic reconnection, no debugger, no roster
		// loading at login, and presence sending enabled.
		configuration.setCompressionEnabled(false);
		configuration.setReconnectionAllowed(true);
		configuration.setDebuggerEnabled(false);
		configuration.setRosterLoadedAtLogin(false);
		configuration.setSendPresence(true);

		SdkSettings.signupServer.set(serverConfig.getXmppHost());
		SdkSettings.signupServerBk.set(serverConfig.getXmppBackupHost());
		// Both the primary and the backup port are filled from getXmppPort(), because the server
		// config supplies one XMPP port.
		SdkSettings.signupServerPort.set(serverConfig.getXmppPort());
		SdkSettings.signupServerPortBk.set(serverConfig.getXmppPort());
		SdkSettings.signupServerTlsEnabled.set(serverConfig.isEnableTLS());

		ElvavoLog.debug("SDKManagement", "XMPP sign up Server " + serverConfig.getXmppHost() + ":" + serverConfig.getXmppPort());

		SdkSettings.httpsSignupServer.set(serverConfig.getHttpHost());
		SdkSettings.httpsSignupServerPort.set(serverConfig.getHttpPort());
		SdkSettings.httpsSignupServerBk.set(serverConfig.getHttpBackupHost());
		// As with XMPP, the backup HTTP port reuses getHttpPort().
		SdkSettings.httpsSignupServerPortBk.set(serverConfig.getHttpPort());
		ElvavoLog.debug("SDKManagement", "HTTP sign up server " + serverConfig.getHttpHost() + ":" + serverConfig.getHttpPort());

		// Each call creates a new client and attaches new listener instances to it. Both listeners
		// are inner classes, so they report through this object's listener sets and broadcasts.
		connectionService = new UserAccountClient(configuration);
		connectionService.addConnectionListener(new ConnectionStateListener());
		connectionService.addNotificationListener(new RemoteNotificationHandler());
	}

	String getUsername() {
		return UserSettings.getUserId();
	}

	String getJid() {
		return getUsername() + "@" + getXmppDomain();
	}

	String getDisplayName() {
		return ConfigKeys.SourceKeys.networkDisplayName.get();
	}

	/**
	 * Returns the stored password, which serves as the auth token.
	 */
	String getAuthToken() {
		return UserSettings.getPassword();
	}

	/**
	 * True only when the user id, token and password are all non-empty. TextUtils.isEmpty treats
	 * null and "" alike, so a missing value also gives false.
	 */
	boolean hasStoredCredentials() {
		String token = UserSettings.getToken();
		final String userId = UserSettings.getUserId();
		final String userPassword = UserSettings.getPassword();
		return !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token)
				&& !TextUtils.isEmpty(userPassword);
	}

	String getXmppDomain() {
		return SdkSettings.carrier.get();
	}

	/**
	 * A null callback drops the result. Otherwise the call is posted to the core's main handler so
	 * the listener runs on the main thread. An exception thrown by the listener is logged and not
	 * passed up into the looper.
	 */
	private void postSuccessCallback(final Map<String, Object> result,
			final ResultListener callback) {
		if (callback != null) {
			clientContext.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					try {
						callback.onResult(result);
					} catch (Exception e) {
						ElvavoLog.errorWithThrowable("SDKManagement",
								"Throw exception from callback.", e);
					}
				}
			});
		}
	}

	/**
	 * Uses the same pattern as postSuccessCallback. The error object is built from the code,
	 * domain and message on the main thread when the runnable runs.
	 */
	private void postErrorCallback(final int code, final String domain,
			final String message, final ResultListener callback) {
		if (callback != null) {
			clientContext.getMainHandler().post(new Runnable() {
				@Override
				public void run() {
					try {
						callback.onError(new M800Error(code, domain, message));
					} catch (Exception e) {
						ElvavoLog.errorWithThrowable("SDKManagement",
								"Throw exception from callback.", e);
					}
				}
			});
		}
	}

	// Sign up new user.
	private void signUpWithLanguage(final String sourceNetworkId,
			final String displayName, final String language,
			final ResultListener callback) {
		ElvavoLog.verbose("SDKManagement", "Sign up enter");
		ElvavoLog.debug("SDKManagement", "Sign up params: sourceNetworkId="
				+ sourceNetworkId + " displayName=" + displayName
				+ " language=" + language);

		// Bad arguments throw synchronously on the caller's thread and do not reach the callback.
		// An empty or null display name is accepted and passed through as is.
		if (TextUtils.isEmpty(sourceNetworkId)) {
			throw new IllegalArgumentException("Empty source network ID!");
		}

		// The public signup overload always gets a non-null code from languageCode(), so this
		// check only matters for other callers.
		if (language == null) {
			throw new IllegalArgumentException("No language provided!");
		}

		// The request carries the app's package name and a fixed client version string along with
		// the user values.
		String packageName = clientContext.getAppContext().getPackageName();

		connectionService.signUp(sourceNetworkId, displayName, language,
				"2.4.2", packageName, new UserAccountClient.ResponseCallback() {
					@Override
					public void onSuccess(Map<String, Object> user) {
						ElvavoLog.verbose("SDKManagement", "Sign up completed");
						// The three source values are persisted only on success, so a failed
						// sign-up leaves the earlier stored values in place.
						ConfigKeys.SourceKeys.networkId.set(sourceNetworkId);
						ConfigKeys.SourceKeys.networkDisplayName.set(displayName);
						ConfigKeys.SourceKeys.networkLanguage.set(language);

						// The source network values are stored before the broadcast and the
						// callback, so receivers reading SdkPreferences already see the new
						// values. Like the error path, the callback is posted to the main handler
						// with an exception guard.
						broadcastEvent(M800Event.M800NotificationManagementSignupCompleted);

						postSuccessCallback(user, callback);
					}

					@Override
					public void onError(int errorCode, String errorDomain,
							String errorInformation) {

						ElvavoLog.error("SDKManagement", "Sign up failed! code="
								+ errorCode + " domain=" + errorDomain
								+ " message=" + errorInformation);

						// On failure the broadcast is also sent before the callback is posted, the
						// same order as on the success path.
						broadcastEvent(M800Event.M800NotificationManagementSignupFailed);
						postErrorCallback(errorCode, errorDomain,
								errorInformation, callback);
					}
				});

		ElvavoLog.verbose("SDKManagement", "Sign up exit");
	}

	/**
	 * On success the old client is disposed, the database reset and a new client configured, all
	 * before the callback is posted, so the caller's completion already sees the rebuilt client.
	 * On failure nothing is torn down, and only the error is posted.
	 */
	public void deactivate(final ResultListener callback) {
		ElvavoLog.verbose("SDKManagement", "deactivate user enter");
		// The username comes from the stored current-user value, not from the client account as
		// connect() reads it.
		String username = ElvavoStringUtils.parseUsername(UserSettings.currentUser.get());
		connectionService.deactivate(username,
				new UserAccountClient.ResponseCallback() {
					@Override
					public void onSuccess(Map<String, Object> result) {
						connectionService.dispose();
						// Here resetDatabase gets null, whereas clearAllUserData passes the
						// application context.
						AppDatabase.resetDatabase(null);
						configureConnection();
						ElvavoLog.verbose("SDKManagement",
								"Deactivate completed");
						postSuccessCallback(result, callback);
					}

					@Override
					public void onError(int errorCode, String errorDomain,
							String errorInformation) {
						ElvavoLog.verbose("SDKManagement", "Deactivated Failed");
						postErrorCallback(errorCode, errorDomain,
								errorInformation, callback);
					}
				});
		ElvavoLog.verbose("SDKManagement", "deactivate user exit");
	}

	/**
	 * When called through updatePushToken the callback is never null, because toInternalCallback
	 * always returns an object.
	 */
	private void doUpdatePushToken(final String pushToken,
			final PushType pushType, final ResultListener callback) {
		ElvavoLog.verbose("SDKManagement", "Update push token enter");

		// Unlike the other error paths, this argument error is delivered by calling onError
		// directly on the caller's thread, not posted to the main handler.
		if (pushType == null || TextUtils.isEmpty(pushToken)) {
			callback.onError(new M800Error(M800Error.M800ErrorCode.IllegalArgument,
					"Push type or token is empty!"));
			return;
		}

		String username = ElvavoStringUtils.parseUsername(UserSettings.currentUser.get());

		// Only JPUSH and GCM map to a string; any other PushType leaves pushTypeString null, and
		// it is passed on as is.
		String pushTypeString = null;
		if (pushType == PushType.JPUSH) {
			pushTypeString = "JPUSH";
		} else if (pushType == PushType.GCM) {
			pushTypeString = "GCM";
		}

		// If no client exists, one is built before it is used.
		if (connectionService == null) {
			configureConnection();
		}

		connectionService.updatePushToken(username, pushToken,
				pushTypeString, new ElvavoIQCallback() {
					@Override
					public void onSuccess(String packetId, ElvavoIQ packet) {
						ElvavoLog.verbose("SDKManagement",
								"Update PushToken Completed");
						// A success reply is still checked: it must be a management response whose
						// JSON parses into a map, or it becomes an INVALID_PACKET error.
						handleMumsResponse(packet, callback);
					}

					@Override
					public void onError(ElvavoIQ packet) {
						ElvavoLog.verbose("SDKManagement",
								"Update PushToken Failed");
						notifyPacketError(packet, callback);
					}
				});
		ElvavoLog.verbose("SDKManagement", "updatePushToken Exit");
	}

	/**
	 * Returns false without contacting the server when the client's account has no username. True
	 * means only that a connection attempt started; the outcome arrives later through
	 * ConnectionStateListener.
	 */
	@Override
	public boolean connect() {
		ElvavoLog.verbose("SDKManagement", "connect enter");
		String username = connectionService.getAccount().getUsername();
		if (username == null) {
			ElvavoLog.verbose("SDKManagement", "Connect failed, no user");
			return false;
		}
		connectionService.connect(username);
		return true;
	}

	@Override
	public void disconnect() {
		ElvavoLog.verbose("SDKManagement", "disconnect enter");
		// The disconnect runs in the background, and listeners learn of it through
		// ConnectionStateListener.onDisconnected.
		connectionService.disconnectInBackground();
		ElvavoLog.verbose("SDKManagement", "disconnect exit");
	}

	@Override
	public boolean isConnected() {
		return connectionService.isConnected();
	}

	@Override
	public void goOnline() {
		ElvavoLog.verbose("SDKManagement", "goOnline Enter");
		// The presence is sent with no type set explicitly, so the packet's default type applies.
		ElvavoPresence presence = new ElvavoPresence();
		connectionService.sendPresence(presence);
		ElvavoLog.verbose("SDKManagement", "goOnline Exit");
	}

	@Override
	public void goOnline(String status) {
		ElvavoLog.verbose("SDKManagement", "goOnine(status) Enter");
		ElvavoPresence presence = new ElvavoPresence();
		// Sets the available type explicitly, and the status string is stored as the packet id.
		presence.setPresenceType(ElvavoPresence.Type.available);
		presence.setPacketId(status);
		connectionService.sendPresence(presence);
		ElvavoLog.verbose("SDKManagement", "goOnline(status) Exit");
	}

	@Override
	public void goOffline() {
		ElvavoLog.verbose("SDKManagement", "goOffline Enter");
		ElvavoPresence presence = new ElvavoPresence();
		// An unavailable presence marks the user offline while the connection stays open.
		presence.setPresenceType(ElvavoPresence.Type.unavailable);
		connectionService.sendPresence(presence);
		ElvavoLog.verbose("SDKManagement", "goOffline Exit");
	}

	@Override
	public M800ManagementConnectionState getConnectionState() {
		// Only two states are reported, derived from isConnected().
		return isConnected() ? M800ManagementConnectionState.M800ManagementConnectionConnected
				: M800ManagementConnectionState.M800ManagementConnectionDisconnected;
	}

	@Override
	public void addNotificationListener(M800NotificationListener listener) {
		ElvavoLog.verbose("SDKManagement", "addNotificationListener Enter");
		// The "completed" log line is written only for a listener not registered before; a
		// repeated add changes nothing.
		if (!notificationListeners.contains(listener)) {
			notificationListeners.add(listener);
			ElvavoLog.verbose("SDKManagement", "AddNotificationDelegate Completed");
		}
		ElvavoLog.verbose("SDKManagement", "addNotificationListener Exit");
	}

	@Override
	public void removeNotificationListener(
			M800NotificationListener event) {
		ElvavoLog.verbose("SDKManagement", "removeNotificationListener Enter");
		notificationListeners.remove(event);
		ElvavoLog.verbose("SDKManagement", "removeNotificationListener Exit");
	}

	@Override
	public void signup(String displayName, String phoneNumber, String username,
			String pwd, M800Language language, M800ManagementCallback completion) {
		ElvavoLog.verbose("SDKManagement", "signup Enter");
		ElvavoLog.debug("SDKManagement", "signup params: phoneNumber:"
				+ phoneNumber + " displayName:" + displayName + " language:"
				+ language);

		// This overload does no network work. It reports an IllegalArgument error synchronously on
		// the caller's thread, with a null bundle.
		completion.complete(false, new M800Error(M800Error.M800ErrorCode.IllegalArgument,
				"Method deprecated"), null);
		ElvavoLog.verbose("SDKManagement", "signup Exit");
	}

	@Override
	public void signup(String displayName, String phoneNumber, String pwd,
			M800Language language, M800ManagementCallback completion) {
		ElvavoLog.verbose("SDKManagement", "signup Enter");
		ElvavoLog.debug("SDKManagement", "signup params: phoneNumber:" + phoneNumber
				+ " displayName:" + displayName + " language:" + language);
		// Like the other deprecated overload, it fails at once through the completion on the
		// caller's thread.
		completion.complete(false, new M800Error(M800Error.M800ErrorCode.IllegalArgument,
				"Method deprecated"), null);
		ElvavoLog.verbose("SDKManagement", "signup Exit");
	}

	// Returns true for call notifications and for custom notifications.
	private boolean handleRemoteNotification(final Context context, final PushNotification remoteNotification) {
		boolean isCustomNotification = false;
		ElvavoLog.debug("SDKManagement", "Received M800 remote notification:"
				+ remoteNotification.getBundle());

		// Incoming and missed call pushes become an Intent carrying the push bundle as extras and
		// that type's broadcast action. The Intent goes to the lifecycle handler, and notification
		// listeners do not see these pushes.
		if (remoteNotification.getType().equals(
				ElvavoPushNotificationType.IncomingCall)) {
			ElvavoLog.debug("SDKManagement",
					"received incoming call notification via IM push.");
			Intent launchIntent = new Intent();
			launchIntent.putExtras(remoteNotification.getBundle());
			launchIntent
			.setAction(ElvavoPushNotificationType.IncomingCall.getBroadCastAction(context));

			((LifeCycleHandler) clientContext.getLifeCycleManager()).processRemotePush(context, launchIntent);
			return true;
		} else if (remoteNotification.getType().equals(
				ElvavoPushNotificationType.MissedCall)) {
			ElvavoLog.debug("SDKManagement",
					"received missed call notification via IM push.");
			Intent launchIntent = new Intent();
			launchIntent.putExtras(remoteNotification.getBundle());
			launchIntent.setAction(ElvavoPushNotificationType.MissedCall
					.getBroadCastAction(context));

			((LifeCycleHandler) clientContext.getLifeCycleManager()).processRemotePush(context, launchIntent);
			return true;
		} else {

			// Only UNKNOWN-type pushes are checked for being custom. The bundle's "type" string is
			// lower-cased and compared with "custom", so "Custom" gives true and a missing key
			// gives false.
			if(remoteNotification.getType().equals(ElvavoPushNotificationType.UNKNOWN)) {
				String value = remoteNotification.getBundle().getString("type");

				isCustomNotification = (value != null) && value.toLowerCase().equals("custom");

				ElvavoLog.debug("SDKManagement", "isCustomNotification " + isCustomNotification);
			}

			// Deliver notification to all listeners.
			for (M800NotificationListener listener : notificationListeners) {
				// Each listener gets its own posted runnable, so an exception from one is logged
				// without stopping the others. Custom notifications are still delivered to the
				// listeners.
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						try {
							listener.onMessage(context,
									remoteNotification.getBundle());

						} catch (Exception e) {
							ElvavoLog.errorWithThrowable("SDKManagement",
									"Exception caused by M800NotificationListener:"
											+ listener, e);
						}
					}
				});
			}

		}

		return isCustomNotification;
	}

	/**
	 * Null events are ignored. The intent carries only the current-user value under the username
	 * key and goes through LocalBroadcastManager, so it stays within the app process.
	 */
	private void broadcastEvent(M800Event event) {
		if (event != null) {
			ElvavoLog.debug("SDKManagement", "<BroadcastNotification> " + event.getAction(clientContext.getAppContext()));
			Intent intent = new Intent(event.getAction(clientContext.getAppContext()));
			intent.putExtra("com.m800.sdk.notification.key.username",
					UserSettings.currentUser.get());
			LocalBroadcastManager.getInstance(clientContext.getAppContext()).sendBroadcast(intent);
		}
	}
	
	/**
	 * Adds the state as an int, and attaches the data bundle and error string only when they are
	 * non-null, so receivers must treat a missing extra as absent.
	 */
	private void broadcastEventWithState(M800Event event, int state, Bundle data, String error) {
		if (event != null) {
			ElvavoLog.debug("SDKManagement", "<BroadcastNotification> " + event.getAction(clientContext.getAppContext()));
			Intent intent = new Intent(event.getAction(clientContext.getAppContext()));
			intent.putExtra("com.m800.sdk.notification.key.username", UserSettings.currentUser.get());
			intent.putExtra("com.m800.sdk.notification.key.state", state);
			
			if( data != null ) {
				intent.putExtra("com.m800.sdk.notification.key.data", data);
			}
			
			if( error != null ) {
				intent.putExtra("com.m800.sdk.notification.key.error", error);
			}
			
			LocalBroadcastManager.getInstance(clientContext.getAppContext()).sendBroadcast(intent);
		}
	}

	/**
	 * Passed straight to the client; this class keeps no pause state of its own.
	 */
	public void onApplicationPause() {
		ElvavoLog.verbose("SDKManagement", "Enter ApplicationOnPause");
		connectionService.onAppPause();
		ElvavoLog.verbose("SDKManagement", "ApplicationOnPause Completed");
	}

	/**
	 * Passes the given context to the client for its resume handling.
	 */
	public void onApplicationResume(Context context) {
		ElvavoLog.verbose("SDKManagement", "Enter ApplicationOnResume");
		connectionService.onAppResume(context);
		ElvavoLog.verbose("SDKManagement", "ApplicationOnResume Completed");
	}

	@Override
	public void signup(String sourceNetworkId, String number,
			M800Language language, M800ManagementCallback callback) {
		// The second argument, named number here, is used as the display name of the new account.
		signUpWithLanguage(sourceNetworkId, number, languageCode(language),
				toInternalCallback(callback));
	}

	/**
	 * Maps the language enum to a code, e.g. the Simplified Chinese constant gives "zh_cn" and
	 * Traditional Chinese gives "zh". Any constant without a case keeps the default "en". The
	 * language must not be null, because a switch on a null enum throws NullPointerException.
	 */
	private static String languageCode(M800Language language) {
		String result = "en";
		switch (language) {
		case M800LanguageEnglish:
			result = "en";
			break;
		case M800LanguageArabic:
			result = "ar";
			break;
		case M800LanguageTraditionalChinese:
			result = "zh";
			break;
		case M800LanguageSimplifiedChinese:
			result = "zh_cn";
			break;
		case M800LanguageJapanese:
			result = "ja";
			break;
		case M800LanguageKorean:
			result = "ko";
			break;
		case M800LanguageEspanol:
			result = "es";
			break;
		case M800LanguageFrench:
			result = "fr";
			break;
		case M800LanguageVietnamese:
			result = "vi";
			break;
		case M800LanguageThai:
			result = "th";
			break;
		case M800LanguageIndonesian:
			result = "id";
			break;
		}
		return result;
	}

	@Override
	public void deactivateUser(M800ManagementCallback completion) {
		deactivate(toInternalCallback(completion));
	}

	/**
	 * Adapts a management callback to a ResultListener. The success map is discarded, so callers
	 * learn only success or failure, with a null bundle. A null callback turns both paths into
	 * no-ops.
	 */
	private ResultListener toInternalCallback(
			final M800ManagementCallback callback) {
		return new ResultListener() {
			@Override
			public void onResult(Map<String, Object> result) {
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
	public void updatePushToken(String pushToken, PushType type,
			M800ManagementCallback completion) {
		doUpdatePushToken(pushToken, type, toInternalCallback(completion));

	}

	@Override
	public void addConnectionListener(
			M800ManagementConnectionListener listener) {
		// Synchronized on the same set that the connection events lock while posting to listeners.
		synchronized (connectionListeners) {
			connectionListeners.add(listener);
		}
	}

	@Override
	public void removeConnectionListener(
			M800ManagementConnectionListener listener) {
		synchronized (connectionListeners) {
			connectionListeners.remove(listener);
		}
	}

	/**
	 * True only when the code equals NotAuthorized's ordinal and the domain is Connect's name.
	 * This is exactly the error onChannelError builds for an unauthorized stream.
	 */
	@Override
	public boolean needKickUserForError(M800Error error) {
		return error != null
				&& error.getCode() == M800Error.M800ErrorCode.NotAuthorized
						.ordinal()
				&& error.getDomain().equals(
						M800Error.M800ErrorDomain.Connect.name());
	}

	@Override
	public String getUploadedPushToken(PushType pushType) {
		// Any non-null type other than JPUSH returns the stored GCM token, while JPUSH or null
		// returns null.
		String token = null;
		if (pushType != null && pushType != PushType.JPUSH) {
			token = ServerSettings.gcmPushToken.get();
		}
		return token;
	}

	@Override
	public void validateNumber(String number, String countryCode,
			String language, String validationType,
			final M800ManagementCallback callback) {
		ElvavoLog.debug("SDKManagement", "validateNumber number=" + number
				+ " country=" + countryCode + "language=" + language + "type="
				+ validationType);

		// Any type string other than "SMS", compared without case, is sent as IVR, e.g. "sms"
		// gives SMS and "voice" gives IVR. validationType must not be null.
		ValidationType type = validationType.equalsIgnoreCase("SMS") ? ValidationType.SMS : ValidationType.IVR;
		connectionService.requestValidation(number, countryCode, language,
				type, new ElvavoIQCallback() {
					@Override
					public void onSuccess(String packetId, ElvavoIQ packet) {
						ElvavoLog.debug("SDKManagement",
								"validateNumber succeeded.");
						// The reply is cast and mapped to a validation response. A failure of
						// either step lands in the catch and is reported as IllegalState with the
						// raw packet XML.
						try {
							MUMSNumberValidationResponse response = ((ManagementResponseIQ)packet)
									.readAs(MUMSNumberValidationResponse.class);

							final String validateCode = response
									.getValidationRequestId();
							final Bundle result = new Bundle();
							// On success the bundle holds the validation request id under the key
							// "validateCode".
							result.putString("validateCode", validateCode);

							clientContext.getMainHandler().post(new Runnable() {
								@Override
								public void run() {
									callback.complete(true, null, result);
								}
							});

						} catch (Exception e) {
							final M800Error error = new M800Error(M800Error.M800ErrorCode.IllegalState.ordinal(), "validateNumber error: cannot convert response:" + packet.toXML());
							clientContext.getMainHandler().post(new Runnable() {
								@Override
								public void run() {
									callback.complete(false, error, null);
								}
							});
						}
					}

					@Override
					public void onError(ElvavoIQ packet) {
						ElvavoLog.error("SDKManagement", "validateNumber failed.");
						// The error code comes from the packet error, and the domain is fixed to
						// the MUMS domain name.
						final ElvavoPacketError packetError = packet.getPacketError();
						final int errorCode = packetError.getCode();
						clientContext.getMainHandler().post(new Runnable() {
							@Override
							public void run() {
								M800Error validationError = new M800Error(
										errorCode,
										M800Error.M800ErrorDomain.MUMS.name(),
										"Failed to validate number:" + packetError.getMessage());
								callback.complete(false, validationError, null);
							}
						});
					}
				});
	}

	@Override
	public void signupAdditionIdentity(String number, String countryCode, String displayName, String signupType, boolean isLoginEnabled, boolean isNumberVerified, final M800ManagementCallback callback) {
		ElvavoLog.debug("SDKManagement", "signupAdditionIdentity number=" + number
				+ " countryCode=" + countryCode);
		// An account username is required. Without one the callback gets IllegalState
		// synchronously, and nothing is sent.
		String username = connectionService.getAccount().getUsername();

		if (TextUtils.isEmpty(username)) {
			ElvavoLog.error("SDKManagement", "signupAdditionIdentity ERROR: Not valid user existing.");
			callback.complete(false, new M800Error(M800Error.M800ErrorCode.IllegalState, "Not valid user existing."), null);
			return;
		}

		ElvavoLog.debug("SDKManagement", "signupAdditionIdentity username=" + username);

		connectionService.addIdentitySignup(username, number, countryCode, displayName, signupType, isLoginEnabled, isNumberVerified,
				new ElvavoIQCallback() {
					@Override
					public void onSuccess(String packetId, ElvavoIQ packet) {
						ElvavoLog.debug("SDKManagement", "signupAdditionIdentity succeeded.");
						// The success reply carries no data to the caller, and the completion gets
						// a null bundle.
						clientContext.getMainHandler().post(new Runnable() {
							@Override
							public void run() {
								callback.complete(true, null, null);
							}
						});
					}

					@Override
					public void onError(ElvavoIQ packet) {
						ElvavoLog.error("SDKManagement", "signupAdditionIdentity failed.");
						final ElvavoPacketError packetError = packet.getPacketError();
						final int errorCode = packetError.getCode();
						clientContext.getMainHandler().post(new Runnable() {
							@Override
							public void run() {
								M800Error validationError = new M800Error(
										errorCode,
										M800Error.M800ErrorDomain.MUMS.name(),
										"Failed to signup Addition Identity:" + packetError.getMessage());
								callback.complete(false, validationError, null);
							}
						});
					}
				});
	}

	@Override
	public void removeAdditionIdentity(String number, String countryCode, final M800ManagementCallback callback) {
		ElvavoLog.debug("SDKManagement", "removeAdditionIdentity number=" + number
				+ " countryCode=" + countryCode);
		String username = connectionService.getAccount().getUsername();

		if (TextUtils.isEmpty(username)) {
			ElvavoLog.error("SDKManagement", "removeAdditionIdentity ERROR: Not valid user existing.");
			callback.complete(false, new M800Error(M800Error.M800ErrorCode.IllegalState,
					"Not valid user existing."), null);
			return;
		}

		ElvavoLog.debug("SDKManagement", "removeAdditionIdentity username=" + username);

		// Sends a null display name and the fixed flags false and true after the country code,
		// whatever state the identity was added with.
		connectionService.removeAddedIdentity(username, number, null, countryCode, false, true,
				new ElvavoIQCallback() {
					@Override
					public void onSuccess(String packetId, ElvavoIQ packet) {
						ElvavoLog.debug("SDKManagement", "removeAdditionIdentity succeeded.");
						clientContext.getMainHandler().post(new Runnable() {
							@Override
							public void run() {
								callback.complete(true, null, null);
							}
						});
					}

					@Override
					public void onError(ElvavoIQ packet) {
						ElvavoLog.debug("SDKManagement", "removeAdditionIdentity failed.");
						final ElvavoPacketError packetError = packet.getPacketError();
						final int errorCode = packetError.getCode();
						clientContext.getMainHandler().post(new Runnable() {
							@Override
							public void run() {
								// This error message does not include the server's message, unlike
								// the sign-up path.
								M800Error validationError = new M800Error(errorCode,
										M800Error.M800ErrorDomain.MUMS.name(),
										"Failed to remove Addition Identity");
								callback.complete(false, validationError, null);
							}
						});
					}
				});
	}

	/**
	 * Does nothing; the version numbers are ignored.
	 */
	@Override
	public void ignoreSystemVersionUpdate(int major, int minor, int revision) {
	}

	/**
	 * Does nothing; the listener is not stored, so it is never called.
	 */
	@Override
	public void setSystemVersionUpdateListener(
			SystemUpdateListener listener) {
	}

	/**
	 * No server request is made and no callback is reported. The teardown and rebuild happen on
	 * the caller's thread, except the disconnect, which the client runs in the background.
	 */
	@Override
	public void clearAllUserData() {
		ElvavoLog.debug("SDKManagement", "clearAllUserData-Enter()");
		disconnect();
		clientContext.stopRealtimeClient();
		AppDatabase.resetDatabase(clientContext.getAppContext());
		// The order is disconnect, stop the realtime client, wipe the database, dispose the old
		// client, then rebuild. A
		// new client is built so later calls do not use one configured against the wiped state.
		connectionService.dispose();
		configureConnection();
		ElvavoLog.debug("SDKManagement", "clearAllUserData-Exit()");
	}

	/**
	 * Maps the packet error's code, source and message to the error's code, domain and message.
	 * With a null callback the packet is not even read.
	 */
	private void notifyPacketError(ElvavoIQ packet, ResultListener callback) {
		if (callback != null) {
			final ElvavoPacketError packetError = packet.getPacketError();
			final int code = packetError.getCode();
			final String domain = packetError.getSource();
			String reason = packetError.getMessage();
			postErrorCallback(code, domain, reason, callback);
		}
	}

	/**
	 * A non-management packet, or JSON that the shared object mapper cannot read into a Map,
	 * becomes an INVALID_PACKET error in the "Connect" domain. Otherwise the parsed map is posted
	 * as the result.
	 */
	private void handleMumsResponse(ElvavoIQ packet, ResultListener callback) {
		if (callback != null) {
			if(!(packet instanceof ManagementResponseIQ)) {
				postErrorCallback(ElvavoError.INVALID_PACKET.code(),"Connect","Response is not MUMS response:" + packet.toXML(), callback);
			} else {
				ManagementResponseIQ response = (ManagementResponseIQ) packet;

				// If the JSON cannot be mapped, the failure is logged and reported as
				// INVALID_PACKET in the "Connect" domain.
				try {
					postSuccessCallback(
							JsonMapper.getObjectMapper().readValue(response.getJson(), Map.class), callback);

				} catch (Exception e) {
					ElvavoLog.debugWithThrowable("SDKManagement", "Failed to handle IQ response", e);
					postErrorCallback(ElvavoError.INVALID_PACKET.code(), "Connect", "Cannot read MUMS response:" + packet.toXML(), callback);
				}
			}
		}
	}

	/**
	 * Returns the channel's send result when the channel exists and is valid. It returns the
	 * NETWORK_NOT_AVAILABLE code when the channel is missing or invalid, and the UNKNOWN code for
	 * a null packet. Failures come back as an int rather than an exception, and the callback is
	 * not passed on in either failure case.
	 */
	public int sendPacket(ElvavoIQ packet, ElvavoIQCallback callback) {
		int result;
		if (packet != null) {
			Channel channel = connectionService.getChannel();
			if (channel != null && channel.isValid()) {
				result = channel.send(packet, callback);
			} else {
				ElvavoLog.error("SDKManagement", "Connection is not valid");
				result = ElvavoError.NETWORK_NOT_AVAILABLE.code();
			}
		} else {
			result = ElvavoError.UNKNOWN.code();
		}
		return result;
	}

	/**
	 * Every push offered to this filter runs through handleRemoteNotification, so dispatch to the
	 * lifecycle handler or the listeners happens while matching.
	 */
	private class RemoteNotificationHandler implements NotificationFilter {

		@Override
		public boolean matches(PushNotification notification) {
			return handleRemoteNotification(clientContext.getAppContext(), notification);
		}
		
	}

	/**
	 * Turns client connection events into a local broadcast with a state ordinal and a main-thread
	 * call to each connection listener. onConnected and onAuthenticated both report connected, and
	 * onDisconnected and onError both report disconnected, so listeners may hear the same state
	 * twice.
	 */
	private class ConnectionStateListener implements com.elvavo.connect.object.ConnectionStateListener {

		@Override
		public void onDisconnected() {
			broadcastEventWithState(M800Event.M800NotificationManagementConnectionChanged, M800ManagementConnectionState.M800ManagementConnectionDisconnected.ordinal(), null, null);
			// The lock is held only while posting. The loop runs later on the main thread over the
			// copy-on-write set, so it reaches the listeners registered at that moment.
			synchronized (connectionListeners) {
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						for (M800ManagementConnectionListener listener : connectionListeners) {
							listener.onDisconnectedFromM800(new M800Error(
									M800Error.M800ErrorCode.None, ""));
						}
					}

				});
			}
		}

		@Override
		public void onError(final String reason) {
			// The reason appears both as the broadcast's error extra and as the message of the
			// error given to listeners.
			broadcastEventWithState(M800Event.M800NotificationManagementConnectionChanged, M800ManagementConnectionState.M800ManagementConnectionDisconnected.ordinal(), null, reason);
			
			synchronized (connectionListeners) {
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						for (M800ManagementConnectionListener listener : connectionListeners) {
							listener.onDisconnectedFromM800(new M800Error(
									M800Error.M800ErrorCode.None, reason));
						}
					}

				});
			}
		}
		
		/**
		 * Error codes are not forwarded to broadcasts or listeners.
		 */
		@Override
		public void onErrorCode(int progress) {}

		@Override
		public void onConnected() {
			broadcastEventWithState(M800Event.M800NotificationManagementConnectionChanged, M800ManagementConnectionState.M800ManagementConnectionConnected.ordinal(), null, null);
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
		
		/**
		 * Connect failures by stage are not forwarded; listeners hear of a lost connection only
		 * through onDisconnected or onError.
		 */
		@Override
		public void onConnectFailed(String stage) {}
		
		@Override
		public void onAuthenticated(String callId) {
			broadcastEventWithState(M800Event.M800NotificationManagementConnectionChanged, M800ManagementConnectionState.M800ManagementConnectionConnected.ordinal(), null, null);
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
		public void onChannelError(ElvavoError error, String description) {
			// Only an unauthorized stream is handled here. It sends the not-authorized broadcast,
			// without a state extra, and a disconnect error that needKickUserForError recognises.
			// Any other channel error is dropped.
			if (error.equals(ElvavoError.STREAM_NO_AUTHORIZED)) {
				broadcastEvent(M800Event.M800NotificationNotAuthorized);
				synchronized (connectionListeners) {
					mainHandler.post(new Runnable() {

						@Override
						public void run() {
							for (M800ManagementConnectionListener listener : connectionListeners) {
								listener.onDisconnectedFromM800(new M800Error(
										M800Error.M800ErrorCode.NotAuthorized.ordinal(),
										M800Error.M800ErrorDomain.Connect.name(), ""));
							}
						}

					});
				}
			}

		}

		@Override
		public void onAllocationUpdated() {
			// Resource updates are only broadcast; connection listeners are not told.
			broadcastEvent(M800Event.M800NotificationRealtimeResourceUpdated);
		}
	}
}
