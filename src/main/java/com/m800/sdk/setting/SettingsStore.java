/*
 * Declares the stored user preferences for sound, vibration, notifications and contact sync, with
 * getters for the first three, plus a listener interface for changes to these settings and to the
 * language.
 */
package com.m800.sdk.setting;

import com.m800.sdk.IM800Management;

public interface SettingsStore {
    /**
     * Each callback receives the new value of the setting.
     */
    interface SettingsListener {
        void onLanguageChanged(IM800Management.M800Language language);
        void onSoundChanged(boolean enabled);
        void onVibrationChanged(boolean enabled);
        void onNotificationChanged(boolean enabled);
        void onContactSyncChanged(boolean enabled);
    }

    void setSoundEnabled(boolean enabled);

    boolean isSoundEnabled();

    void setVibrationEnabled(boolean enabled);

    boolean isVibrationEnabled();

    void setNotificationEnabled(boolean enabled);

    boolean isNotificationEnabled();

    void setContactSyncEnabled(boolean enabled);
}
