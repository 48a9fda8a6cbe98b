package com.m800.sdk;

import android.util.Log;

import com.m800.msme.api.CommonLog;
import com.m800.msme.api.M800Client;
import com.m800.sdk.chat.IM800ChatMessageManager;
import com.m800.sdk.chat.muc.MultiUserChatRoomManager;
import com.m800.sdk.common.SDKConfigurationImpl;
import com.m800.sdk.common.SdkCore;
import com.m800.sdk.contact.IM800FindUserManager;
import com.m800.sdk.contact.IM800ContactManager;
import com.m800.sdk.credit.IM800CreditManager;
import com.m800.sdk.rate.IM800RateManager;
import com.m800.sdk.user.UserProfileService;
import com.m800.sdk.core.M800Core;
import com.m800.sdk.chat.event.ChatEvent;
import com.m800.sdk.chat.roommanager.RoomManager;
import com.m800.sdk.chat.roomregistry.RoomRegistry;
import com.m800.sdk.chat.group.GroupRoomRegistry;
import com.m800.sdk.setting.SettingsStore;
import com.elvavo.ElvavoLog;

import org.jivesoftware.smack.SmackConfiguration;

public abstract class M800SDK {
    private static final String DEBUG_TAG = "M800SDK";

    public static final String CURRENT_VERSION = "2.4.2";
    // The singleton instance of IM800SDK.
    private static M800SDK INSTANCE = null;
    private static M800SDKConfiguration _configuration;

    /**
     * Try to initialize IM800SDK.
     * Review the document of the certain implementation of this method for system requirements.
     *
     * @return true if successfully initialized, otherwise false if it has already been initialized.
     */
    public synchronized static boolean initialize() {
        boolean initialized = false;
        // The SDK is built from its configuration, so before setConfiguration there is no
        // instance and getInstance returns null.
        if (INSTANCE == null && _configuration != null) {

            INSTANCE = new SdkCore();
            initialized = true;
        }

        return initialized;
    }

    public static boolean isInitialized() {
        return INSTANCE != null;
    }

    public static synchronized M800SDK getInstance() {
        initialize();
        return INSTANCE;
    }

    public static M800SDKConfiguration getConfiguration() {
        return _configuration;
    }

    public static void setConfiguration(M800SDKConfiguration configuration) {
        _configuration = configuration;
    }

    public static M800SDKConfiguration newConfiguration() {
        return new SDKConfigurationImpl();
    }

    /**
     * Show internal log messages in logcat.
     *
     * @param logLevel the log level, Log.DEBUG. Values above 255 carry extra console flags in the upper bits.
     */
    public static void setLogLevel(int logLevel) {
        if (logLevel > 255) {
            int logSetting = logLevel >> 8;
            logLevel = logLevel & 0xFF;
            ElvavoLog.enabled = (logSetting & 0x1) == 0x1;
            CommonLog.consoleEnabled = (logSetting & 0x2) == 0x2;
            SmackConfiguration.DEBUG_ENABLED = (logSetting & 0x4) == 0x4;
        }

        Log.v(DEBUG_TAG, "<setLogLevel> level = " + logLevel);

        try {
            ElvavoLog.setLogLevel(logLevel);
            CommonLog.setLogLevel(logLevel);
        } catch (IllegalArgumentException e) {
            // Ignore
        }
    }

    public abstract IM800Management getManagement();

    public abstract String getUserJID();

    public abstract String getCarrier();

    public abstract String getUserPhoneNumberCountryCode();

    public abstract String getApplicationIdentifier();

    public abstract String getApplicationKey();

    public abstract IM800ChatMessageManager getChatMessageManager();

    public abstract MultiUserChatRoomManager getMultiUserChatRoomManager();

    public abstract GroupRoomRegistry getSingleUserChatRoomManager();

    public abstract RoomRegistry getSMSChatRoomManager();

    public abstract RoomManager getSystemChatRoomManager();

    public abstract IM800ContactManager getContactManager();

    public abstract UserProfileService getAccountManager();

    public abstract IM800CreditManager getCreditManager();

    public abstract IM800RateManager getRateManager();

    public abstract IM800LifeCycle getLifeCycleManager();

    public abstract SettingsStore getUserPreference();

    /**
     * @return M800Client of the real time message
     */
    public abstract M800Client getRealtimeClient();

    public abstract boolean stopRealtimeClient();

    public abstract ChatEvent getCustomChatRoomManager();

    /**
     * @return the custom request manager
     */
    public abstract M800Core getCustomRequestManager();

    public abstract IM800FindUserManager getFindUserManager();

    public abstract String getUsername();

    public abstract String getPassword();

    public abstract String getDisplayName();

    public abstract String getPrefixOfJid();

    public abstract boolean hasUserSignedUp();
}
