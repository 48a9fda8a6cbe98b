/*
 * Keeps user settings as strings in a private shared preferences file and mirrors them to the
 * server over two independent sync paths. Fields that have a server attribute key are sent as
 * preference attributes through searchUsersByPreference, while the caller-ID field is sent through
 * setElvavoMeEnabled. Most setters save their value, notify a snapshot of the registered listeners
 * on the main thread, then ask the attribute path to run; setContactSyncEnabled runs both paths. A
 * path is skipped while its callback is still in flight, and, unless forced, also when an MD5
 * token of the current values equals the token saved after its last success. On success the
 * callback stores the token and re-runs the check, so edits made during the request are pushed
 * afterwards.
 */
package com.m800.sdk.setting.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.m800.sdk.IM800Management.M800Language;
import com.m800.sdk.setting.SettingsStore;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.connect.impl.ElvavoConnectMassMarketImpl;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.management.messages.dto.MUMSPreferenceAttribute;
import com.elvavo.management.messages.enums.AttributeAction;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.Md5Utils;
import com.elvavo.utils.ServiceExecutor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Singleton store for user settings, kept in the "M800UserPreference" shared preferences. It
 * pushes changes to the server through two paths: client preference attributes, and the separate
 * ElvavoMe setting. A hash token of the last successfully synced values is kept so unchanged data
 * is not sent again.
 */
public class M800UserPreferenceImpl implements SettingsStore {
    private static final String tag = M800UserPreferenceImpl.class.getSimpleName();

    static String prefsName = "M800UserPreference";

    /**
     * Callback of the latest attribute push; null until the first push reaches the server call,
     * and replaced on each push. isUserPrefSyncing reads its synced flag.
     */
    private UserPrefCallback userPrefCallback = null;
    /**
     * Callback of the latest caller-ID push, with the same lifecycle as userPrefCallback;
     * isElvavoMeSyncing reads it.
     */
    private ElvavoMeCallback elvavoMeCallback = null;
    /**
     * Guarded by listenerLock. Notifications iterate a copy from copyListeners, so listeners can
     * be added or removed while a notification runs.
     */
    private Set<SettingsListener> listeners = new HashSet<>();
    private final Object listenerLock = new Object();

    private static M800UserPreferenceImpl instance = null;

    /**
     * Created on the first call; later calls return the same object.
     */
    public static M800UserPreferenceImpl getInstance() {
        if (instance == null) {
            instance = new M800UserPreferenceImpl();
        }
        return instance;
    }

    private M800UserPreferenceImpl() {
    }

    /**
     * Any exception from the connection manager is swallowed and yields null.
     */
    private Context getContext() {
        Context context = null;
        try {
            context = ConnectionManager.getInstance().getContext();
        } catch (Exception ignored) {
        }
        return context;
    }

    private SharedPreferences getPreferences() {
        Context context = getContext();
        if (context != null) {
            return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        }
        // With no context there is no storage: every load then returns its default and every save
        // does nothing.
        return null;
    }

    /**
     * Builds the attribute list in enum declaration order: each field is read through its getter,
     * inverted where its invertValue says so, and added. SHOW_MY_CALLER_ID and
     * SHOW_OTHERS_CALLER_ID have no branch and no attribute key, so they are left out. With no
     * preferences available the list is empty, and pushAttributes then does nothing.
     */
    private List<MUMSPreferenceAttribute> buildSyncAttributes() {
        List<MUMSPreferenceAttribute> ret = new ArrayList<>();

        SharedPreferences pref = getPreferences();
        if (pref != null) {
            for (SYNC_REQUIRED_FIELD desc : SYNC_REQUIRED_FIELD.values()) {
                MUMSPreferenceAttribute attr = null;
                Boolean value = null;
                if (desc == SYNC_REQUIRED_FIELD.USER_LANGUAGE) {
                    attr = buildLanguageAttribute();
                } else if (desc == SYNC_REQUIRED_FIELD.RECOMMENDATION_ENABLED) {
                    // The RECOMMENDATION_ENABLED key holds the value written by setSoundEnabled,
                    // so it is read through isSoundEnabled.
                    value = isSoundEnabled();
                } else if (desc == SYNC_REQUIRED_FIELD.FIND_FRIENDS_BY_PIN) {
                    value = isFindFriendsByPin();
                } else if (desc == SYNC_REQUIRED_FIELD.FIND_FRIENDS_BY_PHONE) {
                    value = isFindFriendsByPhone();
                } else if (desc == SYNC_REQUIRED_FIELD.FIND_FRIENDS_BY_LOCATION) {
                    // FIND_FRIENDS_BY_LOCATION is the key written by setNotificationEnabled, hence
                    // this getter.
                    value = isNotificationEnabled();
                } else if (desc == SYNC_REQUIRED_FIELD.SHARE_MY_LAST_SEEN) {
                    value = isShareLastSeen();
                } else if (desc == SYNC_REQUIRED_FIELD.SEND_DISPLAYED_RECEIPT) {
                    value = isSendDisplayedReceipt();
                } else if (desc == SYNC_REQUIRED_FIELD.IM_NOTIFICATION_ENABLED) {
                    value = isImNotificationEnabled();
                } else if (desc == SYNC_REQUIRED_FIELD.JOINER_NOTIFICATION_ENABLED) {
                    value = isJoinerNotificationEnabled();
                }
                // The language branch has already built its attribute, so only boolean fields go
                // through buildAttribute here.
                if (attr == null && value != null) {
                    attr = buildAttribute(desc, value);
                }
                if (attr != null) {
                    ret.add(attr);
                }
            }
        }

        return ret;
    }

    /**
     * Falls back to English when no language is stored or the stored code cannot be parsed, so the
     * language attribute is present whenever preferences are available.
     */
    private MUMSPreferenceAttribute buildLanguageAttribute() {
        M800Language defaultLanguage = M800Language.M800LanguageEnglish;
        M800Language lang = getLanguage(defaultLanguage);

        return new MUMSPreferenceAttribute(
                SYNC_REQUIRED_FIELD.USER_LANGUAGE.attributeKey, lang.getCode(), AttributeAction.SET
        );
    }

    /**
     * Example: for FIND_FRIENDS_BY_PHONE (invertValue true), a local true equals invertValue, so
     * the attribute is sent as "false". For IM_NOTIFICATION_ENABLED (invertValue false), a local
     * true is sent as "true".
     */
    private MUMSPreferenceAttribute buildAttribute(SYNC_REQUIRED_FIELD desc, boolean value) {
        // The server value is the local value XOR invertValue
        if (value == desc.invertValue) {
            value = false;
        } else {
            value = true;
        }

        return new MUMSPreferenceAttribute(
                desc.attributeKey,
                value + "",
                AttributeAction.SET);
    }

    /**
     * Hashes the raw stored strings of the fields whose attribute-key presence matches
     * keyRequired, in enum order. With false these are SHOW_MY_CALLER_ID and
     * SHOW_OTHERS_CALLER_ID, giving the token for the ElvavoMe path. Returns null when no
     * preferences are available; a null token never equals a saved token, so an unforced sync
     * still goes ahead.
     */
    private String buildPrefsToken(boolean keyRequired) {
        String token = null;
        SharedPreferences pref = getPreferences();

        if (pref != null) {
            List<String> tokens = new ArrayList<>();

            for (SYNC_REQUIRED_FIELD desc : SYNC_REQUIRED_FIELD.values()) {
                if (keyRequired == (desc.attributeKey != null)) {
                    // A missing boolean counts as "true", matching the getters' default, and a
                    // missing language counts as empty.
                    String suffix = (desc == SYNC_REQUIRED_FIELD.USER_LANGUAGE ? "" : "true");
                    String value = pref.getString(desc.prefKey, suffix);
                    tokens.add(value);
                }
            }

            token = hashJoined(tokens.toArray(new String[tokens.size()]));
        }

        return token;
    }

    /**
     * Hashes attribute values back in local form so the result can be compared with the saved
     * token. For a boolean field the inversion is undone: FIND_FRIENDS_BY_PIN sent as "false" with
     * invertValue true gives false == true, which is false, so "true" is hashed. Language codes
     * and names that match no field are hashed as sent, and a null value becomes empty.
     */
    private String buildToken(List<MUMSPreferenceAttribute> attrs) {
        List<String> tokens = new ArrayList<>();

        if (attrs != null) {
            for (MUMSPreferenceAttribute attr : attrs) {
                String value = attr.getValue();

                if (value == null) {
                    value = "";
                } else {
                    SYNC_REQUIRED_FIELD desc = SYNC_REQUIRED_FIELD.match(attr.getName());

                    if (desc != null && desc.attributeKey != null && desc != SYNC_REQUIRED_FIELD.USER_LANGUAGE) {
                        value = Boolean.parseBoolean(value) == desc.invertValue ? "false" : "true";
                    }
                }

                tokens.add(value);
            }
        }

        return hashJoined(tokens.toArray(new String[tokens.size()]));
    }

    // MD5 of the values joined by newlines; empty input gives ""
    private String hashJoined(String[] objs) {
        StringBuilder sb = new StringBuilder();

        if (objs != null) {
            // Every entry is followed by a newline even when empty, so positions stay distinct:
            // ["a", ""] becomes "a\n\n", not "a\n".
            for (String idx : objs) {
                if (!TextUtils.isEmpty(idx)) {
                    sb.append(idx);
                }
                sb.append("\n");
            }
        }

        String string = sb.toString();
        if (!TextUtils.isEmpty(string)) {
            string = Md5Utils.md5OfString(string);
        } else {
            string = "";
        }

        return string;
    }

    /**
     * Writes asynchronously with apply; an empty key or missing preferences silently skip the
     * write.
     */
    private void saveString(String key, String value) {
        if (!TextUtils.isEmpty(key)) {
            SharedPreferences prefs = getPreferences();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(key, value);
                editor.apply();
            }
        }
    }

    private void saveLong(String key, long value) {
        if (!TextUtils.isEmpty(key)) {
            SharedPreferences prefs = getPreferences();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(key, value);
                editor.apply();
            }
        }
    }

    /**
     * Returns defaultValue when the key is empty or no preferences are available.
     */
    private String loadString(String key, String defaultValue) {
        if (!TextUtils.isEmpty(key)) {
            SharedPreferences prefs = getPreferences();
            if (prefs != null) {
                return prefs.getString(key, defaultValue);
            }
        }

        return defaultValue;
    }

    /**
     * Starts a server push of attrs and records their token in a new callback. An empty list or an
     * unavailable mass-market connection ends here without creating a callback, so no sync is
     * marked as running.
     */
    private void pushAttributes(final List<MUMSPreferenceAttribute> attrs) {
        if (attrs == null || attrs.size() <= 0) {
            return;
        }

        String token = buildToken(attrs);
        ElvavoConnectMassMarketImpl mass = null;
        try {
            mass = ConnectionManager.getInstance().asMassMarket();
        } catch (Exception ignore) {
        }
        if (mass != null) {
            userPrefCallback = new UserPrefCallback(token);
            // Listeners are told a sync started before the request is sent; the matching false
            // comes from the callback on success or failure.
            final List<SettingsListener> myListeners = copyListeners();
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (SettingsListener listener : myListeners) {
                        listener.onContactSyncChanged(true);
                    }
                }
            });
            // A non-success status from sending means no reply will arrive. The failure path
            // therefore runs at once to clear the in-flight state and tell listeners. The token is
            // not saved, so the next unforced sync retries.
            int status = mass.searchUsersByPreference(attrs, userPrefCallback);
            if (status != ElvavoError.NO_ERROR.code()) {
                final ElvavoError error = ElvavoError.fromCode(status);
                userPrefCallback.onSyncFailed(error);
            }
        }
    }

    /**
     * Sends the SHOW_MY_CALLER_ID value through setElvavoMeEnabled, with a token built from both
     * caller-ID fields. Nothing happens when the mass-market connection is unavailable.
     */
    private void pushElvavoMeSettings() {
        String token = buildPrefsToken(false);
        ElvavoConnectMassMarketImpl mass = null;
        try {
            mass = ConnectionManager.getInstance().asMassMarket();
        } catch (Exception ignore) {
        }
        if (mass != null) {
            elvavoMeCallback = new ElvavoMeCallback(token);
            final List<SettingsListener> myListeners = copyListeners();
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (SettingsListener listener : myListeners) {
                        listener.onContactSyncChanged(true);
                    }
                }
            });
            // A missing value, or any stored value other than a case-insensitive "true", sends
            // false.
            boolean shouldUseElvavoMe = Boolean.valueOf(
                    loadString(SYNC_REQUIRED_FIELD.SHOW_MY_CALLER_ID.prefKey, "false")
            );
            mass.setElvavoMeEnabled(shouldUseElvavoMe, elvavoMeCallback);
        }
    }

    /**
     * The flag is passed as force to both paths: true pushes even when the tokens match, while
     * false pushes only changed data. Either path is still skipped while its previous request is
     * in flight.
     */
    @Override
    public void setContactSyncEnabled(boolean enabled) {
        syncUserPrefs(enabled);
        syncElvavoMeSettings(enabled);
    }

    /**
     * Compares the hash of what would be sent now with the token saved after the last successful
     * push, so repeated setter calls with unchanged values send nothing.
     */
    private void syncUserPrefs(boolean force) {
        if (!isUserPrefSyncing()) {
            List<MUMSPreferenceAttribute> attrs = buildSyncAttributes();

            String token = buildToken(attrs);

            if (!force && isUserPrefSynced(token)) {
                ElvavoLog.debug(tag, "Data is already synced.");
                return;
            }

            pushAttributes(attrs);
        } else {
            // While a request is pending the change is not queued; onSynced re-runs this check
            // afterwards and picks it up.
            ElvavoLog.debug(tag, "Data is syncing.");
        }
    }

    /**
     * Same pattern as syncUserPrefs, for the caller-ID fields; it is called only from
     * setContactSyncEnabled and from the ElvavoMe success callback.
     */
    private void syncElvavoMeSettings(boolean force) {
        if (!isElvavoMeSyncing()) {
            String token = buildPrefsToken(false);

            if (!force && isElvavoMeSynced(token)) {
                ElvavoLog.debug(tag, "MyElvavoMeSetting is already synced.");
                return;
            }

            pushElvavoMeSettings();
        } else {
            ElvavoLog.debug(tag, "MyElvavoMeSetting is syncing.");
        }
    }

    /**
     * The saved token defaults to "". A first sync with values pushes, because an MD5 token never
     * equals "". An empty attribute list hashes to "" and so counts as already synced.
     */
    private boolean isUserPrefSynced(String targetToken) {
        String curToken = loadString(KEY_NAME.USER_PREF_TOKEN, "");
        return curToken.equals(targetToken);
    }

    private boolean isElvavoMeSynced(String targetToken) {
        String curToken = loadString(KEY_NAME.ELVAVO_ME_TOKEN, "");
        return curToken.equals(targetToken);
    }

    /**
     * True only between a push being sent and its callback reporting success or failure; a failed
     * send also clears it.
     */
    private boolean isUserPrefSyncing() {
        return (userPrefCallback != null && !userPrefCallback.isSynced());
    }

    private boolean isElvavoMeSyncing() {
        return (elvavoMeCallback != null && !elvavoMeCallback.isSynced());
    }

    /**
     * Stores the code, notifies listeners, then runs an unforced attribute sync; a null language
     * is ignored.
     */
    public void setLanguage(final M800Language language) {
        if (language != null) {
            saveString(SYNC_REQUIRED_FIELD.USER_LANGUAGE.prefKey, language.getCode());
            final List<SettingsListener> myListeners = copyListeners();
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (SettingsListener listener : myListeners) {
                        listener.onLanguageChanged(language);
                    }
                }
            });
            syncUserPrefs(false);
        }
    }

    /**
     * Returns def when nothing is stored or fromCode throws; a null from fromCode is also replaced
     * by def.
     */
    public M800Language getLanguage(M800Language def) {
        M800Language value = null;
        String str = loadString(SYNC_REQUIRED_FIELD.USER_LANGUAGE.prefKey, null);
        if (!TextUtils.isEmpty(str)) {
            try {
                value = M800Language.fromCode(str);
            } catch (Exception ignore) {
            }
        }

        if (value == null) {
            value = def;
        }

        return value;
    }

    /**
     * Saved under RECOMMENDATION_ENABLED, which buildSyncAttributes sends as the inverted
     * EXCLUDE_SEARCH_CONTACTS attribute.
     */
    @Override
    public void setSoundEnabled(final boolean enabled) {
        saveString(SYNC_REQUIRED_FIELD.RECOMMENDATION_ENABLED.prefKey, enabled + "");
        final List<SettingsListener> myListeners = copyListeners();
        ServiceExecutor.postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (SettingsListener listener : myListeners) {
                    listener.onSoundChanged(enabled);
                }
            }
        });
        syncUserPrefs(false);
    }

    /**
     * A missing key reads as "true". Boolean.valueOf treats anything other than a case-insensitive
     * "true" as false, including an empty stored string. The other boolean getters follow the same
     * rule.
     */
    @Override
    public boolean isSoundEnabled() {
        boolean enabled = false;
        String vs = loadString(SYNC_REQUIRED_FIELD.RECOMMENDATION_ENABLED.prefKey, "true");
        if (!TextUtils.isEmpty(vs)) {
            try {
                enabled = Boolean.valueOf(vs);
            } catch (Exception ignore) {
            }
        }

        return enabled;
    }

    /**
     * Writes the same value to both FIND_FRIENDS_BY_PIN and FIND_FRIENDS_BY_PHONE, so one sync
     * carries both changes.
     */
    @Override
    public void setVibrationEnabled(final boolean enabled) {
        saveString(SYNC_REQUIRED_FIELD.FIND_FRIENDS_BY_PIN.prefKey, enabled + "");
        saveString(SYNC_REQUIRED_FIELD.FIND_FRIENDS_BY_PHONE.prefKey, enabled + "");
        final List<SettingsListener> myListeners = copyListeners();
        ServiceExecutor.postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (SettingsListener listener : myListeners) {
                    listener.onVibrationChanged(enabled);
                }
            }
        });
        syncUserPrefs(false);
    }

    /**
     * True only when both fields are true, so a mixed state reads as disabled.
     */
    @Override
    public boolean isVibrationEnabled() {
        return isFindFriendsByPhone() && isFindFriendsByPin();
    }

    private boolean isFindFriendsByPhone() {
        boolean enabled = false;
        String vs = loadString(SYNC_REQUIRED_FIELD.FIND_FRIENDS_BY_PHONE.prefKey, "true");
        if (!TextUtils.isEmpty(vs)) {
            try {
                enabled = Boolean.valueOf(vs);
            } catch (Exception ignore) {
            }
        }

        return enabled;
    }

    private boolean isFindFriendsByPin() {
        boolean enabled = false;
        String vs = loadString(SYNC_REQUIRED_FIELD.FIND_FRIENDS_BY_PIN.prefKey, "true");
        if (!TextUtils.isEmpty(vs)) {
            try {
                enabled = Boolean.valueOf(vs);
            } catch (Exception ignore) {
            }
        }

        return enabled;
    }

    /**
     * Saved under FIND_FRIENDS_BY_LOCATION and sent as the inverted EXCLUDE_SEARCH_LOCATION
     * attribute.
     */
    @Override
    public void setNotificationEnabled(final boolean enabled) {
        saveString(SYNC_REQUIRED_FIELD.FIND_FRIENDS_BY_LOCATION.prefKey, enabled + "");
        final List<SettingsListener> myListeners = copyListeners();
        ServiceExecutor.postToMainThread(new Runnable() {
            @Override
            public void run() {
                for (SettingsListener listener : myListeners) {
                    listener.onNotificationChanged(enabled);
                }
            }
        });
        syncUserPrefs(false);
    }

    @Override
    public boolean isNotificationEnabled() {
        boolean enabled = false;
        String vs = loadString(SYNC_REQUIRED_FIELD.FIND_FRIENDS_BY_LOCATION.prefKey, "true");
        if (!TextUtils.isEmpty(vs)) {
            try {
                enabled = Boolean.valueOf(vs);
            } catch (Exception ignore) {
            }
        }

        return enabled;
    }

    /**
     * Sent as LAST_SEEN_HIDDEN with inversion, so a local true goes out as "false".
     */
    public boolean isShareLastSeen() {
        boolean enabled = false;
        String vs = loadString(SYNC_REQUIRED_FIELD.SHARE_MY_LAST_SEEN.prefKey, "true");
        if (!TextUtils.isEmpty(vs)) {
            try {
                enabled = Boolean.valueOf(vs);
            } catch (Exception ignore) {
            }
        }

        return enabled;
    }

    /**
     * Sent as DISPLAYED_RECEIPT_DISABLED with inversion, so a local true goes out as "false".
     */
    public boolean isSendDisplayedReceipt() {
        boolean enabled = false;
        String vs = loadString(SYNC_REQUIRED_FIELD.SEND_DISPLAYED_RECEIPT.prefKey, "true");
        if (!TextUtils.isEmpty(vs)) {
            try {
                enabled = Boolean.valueOf(vs);
            } catch (Exception ignore) {
            }
        }

        return enabled;
    }

    /**
     * Not inverted: sent as NOTIFY_IM with the same value.
     */
    private boolean isImNotificationEnabled() {
        boolean enabled = false;
        String vs = loadString(SYNC_REQUIRED_FIELD.IM_NOTIFICATION_ENABLED.prefKey, "true");
        if (!TextUtils.isEmpty(vs)) {
            try {
                enabled = Boolean.valueOf(vs);
            } catch (Exception ignore) {
            }
        }

        return enabled;
    }

    /**
     * Not inverted: sent as NOTIFY_JOINER with the same value.
     */
    private boolean isJoinerNotificationEnabled() {
        boolean enabled = false;
        String vs = loadString(SYNC_REQUIRED_FIELD.JOINER_NOTIFICATION_ENABLED.prefKey, "true");
        if (!TextUtils.isEmpty(vs)) {
            try {
                enabled = Boolean.valueOf(vs);
            } catch (Exception ignore) {
            }
        }

        return enabled;
    }

    /**
     * Null is ignored, and the set holds each listener at most once.
     */
    public void addListener(SettingsListener listener) {
        if (listener != null) {
            synchronized (listenerLock) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(SettingsListener listener) {
        synchronized (listenerLock) {
            listeners.remove(listener);
        }
    }

    /**
     * The snapshot is taken under the lock, so the main-thread loops iterate without holding it
     * and are not affected by later adds or removes.
     */
    private List<SettingsListener> copyListeners() {
        List<SettingsListener> myListeners = new ArrayList<>();

        synchronized (listenerLock) {
            myListeners.addAll(listeners);
        }

        return myListeners;
    }

    /**
     * Keys in the same preferences file for the last successful sync of each path. Tokens are
     * compared before pushing, and times are written with each success.
     */
    class KEY_NAME {
        static final String USER_PREF_TOKEN = "LAST_SYNC_USER_PREF_TOKEN";
        static final String USER_PREF_TIME = "LAST_SYNC_USER_PREF_TIME";
        static final String ELVAVO_ME_TOKEN = "LAST_SYNC_MAAIIME_TOKEN";
        static final String ELVAVO_ME_TIME = "LAST_SYNC_MAAIME_TIME";
    }

    /**
     * Each entry pairs a local preference key with a server attribute key and says whether the
     * boolean is inverted between them. A null attributeKey marks a field sent only through the
     * ElvavoMe path and hashed by buildPrefsToken(false). Declaration order sets the order of
     * attributes and token entries, so reordering changes the computed tokens and the next
     * unforced sync pushes once.
     */
    enum SYNC_REQUIRED_FIELD {
        USER_LANGUAGE(
                "USER_LANGUAGE",
                ElvavoConnectMassMarketImpl.ClientPreference.LANGUAGE.getKey(),
                false),
        RECOMMENDATION_ENABLED(
                "RECOMMENDATION_ENABLED",
                ElvavoConnectMassMarketImpl.ClientPreference.EXCLUDE_SEARCH_CONTACTS.getKey(),
                true),
        FIND_FRIENDS_BY_PHONE(
                "FIND_FRIENDS_BY_PHONE",
                ElvavoConnectMassMarketImpl.ClientPreference.EXCLUDE_SEARCH_DIRECT_PHONE.getKey(),
                true),
        FIND_FRIENDS_BY_PIN(
                "FIND_FRIENDS_BY_PIN",
                ElvavoConnectMassMarketImpl.ClientPreference.EXCLUDE_SEARCH_DIRECT_PIN.getKey(),
                true),
        FIND_FRIENDS_BY_LOCATION(
                "FIND_FRIENDS_BY_LOCATION",
                ElvavoConnectMassMarketImpl.ClientPreference.EXCLUDE_SEARCH_LOCATION.getKey(),
                true),
        SHOW_MY_CALLER_ID(
                "SHOW_MY_CALLER_ID",
                null,
                false),
        SHOW_OTHERS_CALLER_ID(
                "SHOW_OTHERS_CALLER_ID",
                null,
                false),
        SHARE_MY_LAST_SEEN(
                "SHARE_MY_LAST_SEEN",
                ElvavoConnectMassMarketImpl.ClientPreference.LAST_SEEN_HIDDEN.getKey(),
                true),
        SEND_DISPLAYED_RECEIPT(
                "SEND_DISPLAYED_RECEIPT",
                ElvavoConnectMassMarketImpl.ClientPreference.DISPLAYED_RECEIPT_DISABLED.getKey(),
                true),
        /**
         * The local key differs from the constant name: stored values live under
         * MESSAGE_NOTIFICATION_ENABLED.
         */
        IM_NOTIFICATION_ENABLED(
                "MESSAGE_NOTIFICATION_ENABLED",
                ElvavoConnectMassMarketImpl.ClientPreference.NOTIFY_IM.getKey(),
                false),
        JOINER_NOTIFICATION_ENABLED(
                "JOINER_NOTIFICATION_ENABLED",
                ElvavoConnectMassMarketImpl.ClientPreference.NOTIFY_JOINER.getKey(),
                false);

        String prefKey;
        String attributeKey;
        boolean invertValue;

        SYNC_REQUIRED_FIELD(String prefKey, String attributeKey, boolean invertValue) {
            this.prefKey = prefKey;
            this.attributeKey = attributeKey;
            this.invertValue = invertValue;
        }

        /**
         * Linear lookup by server key. Fields without a key never match, and an unknown key gives
         * null.
         */
        static SYNC_REQUIRED_FIELD match(String attrKey) {
            for (SYNC_REQUIRED_FIELD desc : SYNC_REQUIRED_FIELD.values()) {
                if (desc.attributeKey != null && desc.attributeKey.equals(attrKey)) {
                    return desc;
                }
            }
            return null;
        }
    }

    /**
     * Tracks one attribute push. isSynced turns true on success or failure, which ends the
     * in-flight state.
     */
    private class UserPrefCallback implements ElvavoIQCallback {
        private String token;
        private boolean synced;

        public UserPrefCallback(String token) {
            this.token = token;
            this.synced = false;
        }

        /**
         * Only success saves the token, so after a failure the old token stays and the next
         * unforced sync retries.
         */
        private void onSynced() {
            if (token == null) {
                token = "";
            }

            saveString(KEY_NAME.USER_PREF_TOKEN, token);
            saveLong(KEY_NAME.USER_PREF_TIME, System.currentTimeMillis());

            synced = true;

            final List<SettingsListener> myListeners = copyListeners();
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (SettingsListener listener : myListeners) {
                        listener.onContactSyncChanged(false);
                    }
                    // Re-checking after success sends any change made while this push was pending,
                    // since syncUserPrefs skipped it then. If nothing changed, the tokens match
                    // and it stops.
                    syncUserPrefs(false);
                }
            });
        }

        /**
         * Saves no token and does not retry; listeners just see the sync end.
         */
        void onSyncFailed(ElvavoError error) {
            synced = true;
            final List<SettingsListener> myListeners = copyListeners();
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (SettingsListener listener : myListeners) {
                        listener.onContactSyncChanged(false);
                    }
                }
            });
        }

        @Override
        public void onSuccess(String sentPacketId, ElvavoIQ result) {
            onSynced();
        }

        @Override
        public void onError(ElvavoIQ errorIQ) {
            onSyncFailed(errorIQ.getPacketError().getElvavoError());
        }

        public boolean isSynced() {
            return synced;
        }
    }

    /**
     * Same lifecycle as UserPrefCallback, for the ElvavoMe setting and its own token.
     */
    private class ElvavoMeCallback implements ConnectionManager.BooleanCallback {
        private String token;
        private boolean synced;

        public ElvavoMeCallback(String token) {
            this.token = token;
            this.synced = false;
        }

        /**
         * Success saves this path's token and time, then re-runs syncElvavoMeSettings to pick up
         * edits made during the request.
         */
        private void onSynced() {
            if (token == null) {
                token = "";
            }

            saveString(KEY_NAME.ELVAVO_ME_TOKEN, token);
            saveLong(KEY_NAME.ELVAVO_ME_TIME, System.currentTimeMillis());

            synced = true;

            final List<SettingsListener> myListeners = copyListeners();
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (SettingsListener listener : myListeners) {
                        listener.onContactSyncChanged(false);
                    }
                    syncElvavoMeSettings(false);
                }
            });
        }

        void onSyncFailed() {
            synced = true;
            final List<SettingsListener> myListeners = copyListeners();
            ServiceExecutor.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    for (SettingsListener listener : myListeners) {
                        listener.onContactSyncChanged(false);
                    }
                }
            });
        }

        /**
         * Any result value, true or false, counts as success.
         */
        @Override
        public void onResult(boolean result) {
            onSynced();
        }

        @Override
        public void onError(int errorCode) {
            // The error code is dropped; only the in-flight state and the listeners are updated.
            onSyncFailed();
        }

        public boolean isSynced() {
            return synced;
        }
    }
}
