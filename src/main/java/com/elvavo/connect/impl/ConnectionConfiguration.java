/*
 * Gathers the SDK's connection settings behind one object: most getters and setters read or write
 * a named setting in the static ElvavoDatabase, and a few build request objects from those
 * settings. The constructor has to run first. It initializes AppDatabase with the application
 * context, writes the fixed background keep-alive values, and copies every AndroidManifest
 * meta-data entry into the SDK settings. Registration, credentials, user identity and server
 * values then go through the database. The flags kept in prefs belong to this one instance.
 * createDeviceInfo combines DeviceInfo, createApplicationInfo and getLanguage into one request
 * object.
 */
package com.elvavo.connect.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.common.base.Preconditions;
import com.elvavo.ElvavoLog;
import com.elvavo.database.AppDatabase;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.management.messages.dto.MUMSApplication;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.elvavo.management.messages.dto.MUMSMobileDevice;
import com.elvavo.utils.DeviceInfo;
import com.elvavo.utils.HmacSigner;
import com.elvavo.utils.ElvavoStringUtils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Almost every setting is stored through ElvavoDatabase. Only the roster, reconnection, debugger
 * and presence flags live in the in-memory prefs Bundle, so they are lost when this instance goes
 * away.
 */
public class ConnectionConfiguration {
	/**
	 * Holds only the flags written by the setters near the end of the class. It starts empty with
	 * each instance and is not stored anywhere here, so each of those getters returns its false
	 * default until it is set on this same object.
	 */
	private final Bundle prefs;
	private final Context context;

	private int retryLimit = 200;
	private boolean enabled = true;

	public ConnectionConfiguration(Context applicationContext) {
		prefs = new Bundle();

		// Keeps the application context rather than the argument, so passing an Activity does not
		// tie this object to that Activity's lifetime.
		this.context = applicationContext.getApplicationContext();
		// AppDatabase is initialized before any ElvavoDatabase setting is written below.
		AppDatabase.initialize(this.getContext());

		// Set hardcoded values
		ElvavoDatabase.SdkSettings.backgroundKeepAliveSeconds.setValue(10 * 60);
		// With the line above, this is written on every construction and replaces whatever was
		// stored before; getHeartbeatInterval later parses the keep-alive value back.
		ElvavoDatabase.SdkSettings.backgroundKeepOnlineSeconds.setValue(10);

		// Try to load application meta-data from AndroidManifest.xml file and
		// save as configuration settings
		ApplicationInfo ai;
		try {
			PackageManager pm = this.context.getPackageManager();
			ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

			// Each meta-data key is passed to setSdkSetting with its raw Bundle value, so the
			// manifest entries become settings before the credential check below reads them back.
			if ((ai != null) && (ai.metaData != null)) {
				Bundle appMetaBundle = ai.metaData;
				for (String key : appMetaBundle.keySet()) {
					ElvavoDatabase.SdkSettings.setSdkSetting(key, appMetaBundle.get(key));
				}
			}

			// Try to save the application identifier and key as well
			String appKey = ElvavoDatabase.SdkSettings.applicationKey.getValue();
			// The key and identifier come either from the meta-data just copied or from earlier
			// storage. They are saved again only when both are present, with a null version, so a
			// stored applicationVersion is kept.
			String appIdentifier = ElvavoDatabase.SdkSettings.applicationIdentifier.getValue();
			if ((appKey != null) && (appIdentifier != null)) {
				saveApplication(appIdentifier, appKey);
			}

			// The log level comes from the stored debugLevel, or 100 when none is stored. A
			// NameNotFoundException skips this step and leaves the log level unchanged.
			ElvavoLog.setLogLevel(ElvavoDatabase.SdkSettings.debugLevel.getInt(100));
		} catch (PackageManager.NameNotFoundException ne) {
			ElvavoLog.errorWithThrowable("Failed to read meta-data", ne);
		}
	}

	public void saveRegistration(String developerKey, String capabilities, String expires, String carrier, String capsig) {

		// Capabilities, expiry and capsig are stored twice, in SdkSettings and in VerifySettings,
		// so both sets change together on each call.
		ElvavoDatabase.SdkSettings.developerKey.setValue(developerKey);
		ElvavoDatabase.SdkSettings.developerCapabilities.setValue(capabilities);
		ElvavoDatabase.SdkSettings.developerExpires.setValue(expires);
		ElvavoDatabase.SdkSettings.carrier.setValue(carrier);
		ElvavoDatabase.SdkSettings.developerCapsig.setValue(capsig);

		ElvavoDatabase.VerifySettings.verityCapabilities.setValue(capabilities);
		ElvavoDatabase.VerifySettings.verifyCapsig.setValue(capsig);
		ElvavoDatabase.VerifySettings.verityExpires.setValue(expires);
	}

	public void setSecureMode(boolean secureMode) {
		ElvavoDatabase.SdkSettings.developerCustomersApp.setValue(secureMode);
	}

	public void setPushEnabled(boolean isEnabled) {
		ElvavoDatabase.SdkSettings.enableSyncAddressBook.setValue(isEnabled);
	}

	public String getUnregisteredKey() {
		String key = ElvavoDatabase.SdkSettings.developerKey.getValue();
		// The stored developer key is appended as is, so a missing key gives "unreg+null".
		// ReconnectionManager treats a username equal to this value as having no user.
		return "unreg+" + key;
	}

	public String getHashedKey() {
		String key = ElvavoDatabase.SdkSettings.developerKey.getValue();

		try {
			// The developer key serves as both the HMAC key and the message. A signing failure is
			// logged and the method returns null.
			return HmacSigner.sign(key, key);
		} catch (InvalidKeyException | NoSuchAlgorithmException e) {
			ElvavoLog.errorWithThrowable("ElvavoConnect", e.getMessage(), e);
		}

		return null;
	}

	public String getUsername() {
		String myusername = ElvavoDatabase.UserSettings.currentUser.getValue();
		return ElvavoStringUtils.normalizeJid(myusername);
	}

	public void setUsername(String username) {
		// The stored value is the result of StringUtils.parseBareAddress, not the raw argument. getUsername normalizes the
		// value again on read.
		username = StringUtils.parseBareAddress(username);
		ElvavoDatabase.UserSettings.currentUser.setValue(username);
	}

	public void setToken(String password) {
		// The token goes through UserSettings.setPassword, while setSecret below uses
		// UserSettings.setToken. Keep the two pairs matched when changing either one.
		ElvavoDatabase.UserSettings.setPassword(password);
	}

	public String getToken() {
		return ElvavoDatabase.UserSettings.getPassword();
	}

	public void setSecret(String secret) {
		ElvavoDatabase.UserSettings.setToken(secret);
	}

	public String getSecret() {
		return ElvavoDatabase.UserSettings.getToken();
	}

	public String getLanguage() {
		// A stored LANGUAGE client preference wins; otherwise the device locale's language code is
		// used.
		String language = ElvavoConnectMassMarketImpl.ClientPreference.LANGUAGE.getValue();
		if (language == null)
			language = Locale.getDefault().getLanguage();
		return language;
	}

	public MUMSApplication createApplicationInfo() {

		MUMSApplication application = new MUMSApplication();

		application.setApplicationKey(ElvavoDatabase.SdkSettings.applicationKey.getValue());
		application.setIdentifier(ElvavoDatabase.SdkSettings.applicationIdentifier.getValue());

		String version = ElvavoDatabase.SdkSettings.applicationVersion.getValue();
		// Parts that are missing stay 0, so "2.1" gives 2.1.0.
		int[] versionArr = { 0, 0, 0 };
		// A null version throws on split, and a part that is not a number, or a fourth part,
		// throws inside the loop. Each case is printed and skips all three setVersion calls, but
		// the key and identifier are already set.
		try {
			String[] verArr = version.split("[.]");
			for (int i = 0; i < verArr.length; i++) {
				versionArr[i] = Integer.parseInt(verArr[i]);
			}

			application.setVersionMajor(versionArr[0]);
			application.setVersionMinor(versionArr[1]);
			application.setVersionPatch(versionArr[2]);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return application;
	}

	/**
	 * Saves the application identifier and application key.
	 * 
	 * @param applicationIdentifier
	 * @param applicationKey
	 */
	private void saveApplication(String applicationIdentifier, String applicationKey) {
		saveApplicationCredentials(null, applicationIdentifier, applicationKey);
	}

	public void saveApplicationCredentials(String applicationVersion, String applicationIdentifier, String applicationKey) {
		// Both values must be non-null; Preconditions throws NullPointerException before anything
		// is written.
		Preconditions.checkNotNull(applicationIdentifier, "Application identifier cannot be null!");
		Preconditions.checkNotNull(applicationKey, "Application key cannot be null");

		ElvavoDatabase.SdkSettings.applicationIdentifier.setValue(applicationIdentifier);
		ElvavoDatabase.SdkSettings.applicationKey.setValue(applicationKey);

		// A null version leaves the stored applicationVersion as it was. This is how the
		// constructor saves the credentials again without touching it.
		if (applicationVersion != null) {
			ElvavoDatabase.SdkSettings.applicationVersion.setValue(applicationVersion);
		}
	}

	public void setAlias(String alias) {
		ElvavoDatabase.UserSettings.carrier.setValue(alias);
	}

	public String getAlias() {
		// An alias set for the user wins. Otherwise the carrier saved by saveRegistration is
		// returned, or null when neither is stored.
		String alias = ElvavoDatabase.UserSettings.carrier.getValue();
		if (alias == null) {
			alias = ElvavoDatabase.SdkSettings.carrier.getValue();
		}

		return alias;
	}

	public String getDeviceId() {
		return new DeviceInfo(context).getDeviceId();
	}

	public String getApplicationKey() {
		return ElvavoDatabase.SdkSettings.applicationKey.getValue();
	}

	public List<MUMSInstanceAllocation> getServerAllocations() {
		List<MUMSInstanceAllocation> allocations;

		try {
			// Only IM allocations are requested. Any exception is logged and replaced by an
			// immutable empty list, so callers never see the failure.
			allocations = ElvavoDatabase.ServerSettings.getAllocations(MUMSInstanceAllocation.Type.IM);
		} catch (Exception e) {
			ElvavoLog.error("Cannot get any servers");
			allocations = Collections.emptyList();
		}

		return allocations;
	}

	public int getHeartbeatInterval() {
		int newHeartbeatMin = 60;
		String heartbeatInterval = ElvavoDatabase.SdkSettings.backgroundKeepAliveSeconds.getValue();
		if (heartbeatInterval != null) {
			// The stored keep-alive seconds are parsed, so a stored "600" yields 600. The value 60
			// is used only when nothing is stored, and a non-numeric value throws
			// NumberFormatException.
			newHeartbeatMin = Integer.parseInt(heartbeatInterval);
		}
		return newHeartbeatMin;
	}

	public MUMSMobileDevice createDeviceInfo() {
		MUMSMobileDevice deviceInfo = new MUMSMobileDevice();

		// A new DeviceInfo is built on each call. The result also embeds createApplicationInfo and
		// getLanguage, so it carries the version and language stored at that moment.
		DeviceInfo info = new DeviceInfo(context);
		deviceInfo.setHardwareIdentifier(info.getDeviceModel());
		deviceInfo.setOsIdentifier(DeviceInfo.getOsVersion());
		deviceInfo.setUniqueIdentifier(info.getDeviceId());
		deviceInfo.setPlatformIdentifier(DeviceInfo.getPlatformName());

		deviceInfo.setCurrentMCC(info.getMcc());
		deviceInfo.setCurrentMNC(info.getMnc());
		deviceInfo.setHomeMCC(info.getSimMcc());
		deviceInfo.setHomeMNC(info.getSimMnc());

		deviceInfo.setMsisdn(info.getPhoneNumber());

		deviceInfo.setResolution(info.getScreenSize());
		deviceInfo.setCpuClock(DeviceInfo.getCpuMaxFreq());
		deviceInfo.setRamSize(info.getAvailableRam());
		deviceInfo.setApplication(this.createApplicationInfo());
		deviceInfo.setLanguage(getLanguage());

		// The timezone is the ID of the default zone at call time, for example "Europe/Berlin".
		String timezone = TimeZone.getDefault().getID();
		ElvavoLog.debug("Current device timezone:" + timezone);
		deviceInfo.setTimezone(timezone);

		return deviceInfo;
	}

	public int nextRandomId() {
		// The connection timeout defaults to 10000. The first result is then passed as the default
		// for the backdoor setting, so a stored backdoor value replaces it. With nothing stored,
		// this returns 10000.
		int delay = ElvavoDatabase.ServerSettings.connectionTimeout.getInt(10000);
		delay = ElvavoDatabase.ServerSettings.connectionTimeoutBackdoor.getInt(delay);

		return delay;
	}

	public String getServerHost() {
		return ElvavoDatabase.SdkSettings.signupServer.getValue();
	}

	public String getServerPort() {
		return ElvavoDatabase.SdkSettings.signupServerPort.getValue();
	}

	public String getServerPath() {
		return ElvavoDatabase.SdkSettings.signupServerBk.getValue();
	}

	public String getServerTag() {
		return ElvavoDatabase.SdkSettings.signupServerPortBk.getValue();
	}

	public boolean isFeatureEnabled() {
		// Returns false when the TLS setting is absent.
		return ElvavoDatabase.SdkSettings.signupServerTlsEnabled.getBoolean(false);
	}

	/**
	 * Drops the cached settings, so the next reads see what is stored now.
	 */
	public void refresh() {
		ElvavoDatabase.clearCachedValues();
	}

	public Context getContext() {
		return this.context;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isRosterDisabled() {
		// Reads the same key that setRosterDisabled writes. Each getter and setter pair below must
		// use the same key string for its flag to take effect.
		return prefs.getBoolean("com.elvavo.connect.configuration.roster.disabled", false);
	}

	public void setRosterDisabled(boolean rosterDisabled) {
		prefs.putBoolean("com.elvavo.connect.configuration.roster.disabled", rosterDisabled);
	}

	/**
	 * Whether smack's own ReconnectionManager may reconnect a dropped connection. Off by default:
	 * the SDK reconnects through ConnectionManager. Kept in the in-memory prefs, like the roster flag.
	 */
	public void setReconnectionAllowed(boolean allowed) {
		prefs.putBoolean("com.elvavo.connect.configuration.reconnection.allowed", allowed);
	}

	public boolean isReconnectionAllowed() {
		return prefs.getBoolean("com.elvavo.connect.configuration.reconnection.allowed", false);
	}

	/** Whether smack's packet debugger is attached to new connections (off by default). */
	public void setDebuggerEnabled(boolean enabled) {
		prefs.putBoolean("com.elvavo.connect.configuration.debugger.enabled", enabled);
	}

	public boolean isDebuggerEnabled() {
		return prefs.getBoolean("com.elvavo.connect.configuration.debugger.enabled", false);
	}

	/**
	 * Whether smack fetches its own roster right after login (off by default). This is smack's
	 * roster only; the SDK's ElvavoRoster follows setRosterDisabled.
	 */
	public void setRosterLoadedAtLogin(boolean loaded) {
		prefs.putBoolean("com.elvavo.connect.configuration.roster.loaded", loaded);
	}

	public boolean isRosterLoadedAtLogin() {
		return prefs.getBoolean("com.elvavo.connect.configuration.roster.loaded", false);
	}

	/**
	 * Whether smack sends an initial available presence at login (off by default; the SDK's
	 * ApplicationDaemon sends its own presence).
	 */
	public void setSendPresence(boolean sendPresence) {
		prefs.putBoolean("com.elvavo.connect.configuration.presence.send", sendPresence);
	}

	public boolean isSendPresence() {
		return prefs.getBoolean("com.elvavo.connect.configuration.presence.send", false);
	}

	public void setCompressionEnabled(boolean enabled) {
		// Unlike the prefs flags above, this value goes to ElvavoDatabase, so it outlives this
		// instance.
		ElvavoDatabase.ServerSettings.xmppSlimEnabledBackdoor.setValue(enabled);
	}
}
