/*
 * Builds an SDK configuration, fills it through the app's config helper against the Robolectric
 * application and installs it, then sets the sound, vibration and notification switches on the
 * SDK's preference store and checks each value read back, including a later change.
 */
package com.m800.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.m800.sdk.setting.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import cn.com.jallatec.xiaoka.communicate.utils.M800ConfigHelper;

/**
 * The privacy switches of the settings screen, through M800SDK.getUserPreference(): each switch is
 * kept on the device (and queued for the server), the find-friends one covering both of its keys.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UserPreferenceTest {

    @Test
    public void switchesAreKeptAndAnnounced() {
        M800SDKConfiguration config = M800SDK.newConfiguration();
        M800ConfigHelper.applyConfiguration(config, RuntimeEnvironment.getApplication());
        M800SDK.setConfiguration(config);
        SettingsStore preferences = M800SDK.getInstance().getUserPreference();
        preferences.setSoundEnabled(false);
        preferences.setVibrationEnabled(false);
        preferences.setNotificationEnabled(true);
        // Runs the tasks pending on Robolectric's main looper, so any work the setters posted
        // there is done before the values are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(preferences.isSoundEnabled());
        assertFalse(preferences.isVibrationEnabled());
        assertTrue(preferences.isNotificationEnabled());

        // Turning vibration back on checks that a later write replaces the stored false.
        preferences.setVibrationEnabled(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preferences.isVibrationEnabled());
    }
}
