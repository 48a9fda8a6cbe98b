/*
 * Checks the Home key path during navigation. Navigation is set up with the stored "navi_exist"
 * flag on, and a close-system-dialogs broadcast with reason "homekey" sets the "navi_home_press"
 * preference. The next screen brought up, HomeWifiActivity, reads that preference and starts
 * NaviActivity once. The test needs this order: start navigation, press Home, stop navigation,
 * then start the other screen.
 */
package cn.com.jallatec.xiaoka.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.com.jallatec.xiaoka.HomeWifiActivity;
import cn.com.jallatec.xiaoka.map.activity.NaviActivity;

/** A Home press during navigation is heard by the receiver navigation registers, and the next screen brought to the front reopens navigation. */
@RunWith(RobolectricTestRunner.class)
public class HomeKeyTest {

    @Test
    public void homeDuringNavigationReopensItOnTheNextStart() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("map_navi", 0).edit().putBoolean("navi_exist", true).commit();
        ActivityController<NaviActivity> navi = Robolectric.buildActivity(NaviActivity.class).setup();
        // The default is true, so reading false shows that setting up navigation actively wrote
        // the flag as false.
        assertFalse(app.getSharedPreferences("home_press", 0).getBoolean("navi_home_press", true));

        // Android sends this broadcast with reason "homekey" when Home is pressed; idling the
        // looper delivers it to navigation's receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.getSharedPreferences("home_press", 0).getBoolean("navi_home_press", false));
        navi.pause().stop();
        // Drops any starts made so far, so the next check sees only what HomeWifiActivity starts.
        shadowOf(app).clearNextStartedActivities();

        Robolectric.buildActivity(HomeWifiActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NaviActivity.class.getName(), next.getComponent().getClassName());
        // A second null shows navigation was started exactly once.
        assertNull(shadowOf(app).getNextStartedActivity());
        navi.destroy();
    }
}
