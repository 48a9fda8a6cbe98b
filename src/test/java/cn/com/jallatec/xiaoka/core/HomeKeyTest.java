package cn.com.jallatec.xiaoka.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.jallatec.xiaoka.HomeWifiActivity;
import cn.com.jallatec.xiaoka.callback.ActivityStack;
import cn.com.jallatec.xiaoka.map.activity.NaviActivity;
import cn.com.jallatec.xiaoka.util.HomeWatcherReceiver;

/** A Home press during navigation is remembered, and the next screen brought to the front reopens navigation. */
@RunWith(RobolectricTestRunner.class)
public class HomeKeyTest {

    private void pressHome(Application app, Activity onTop) {
        ActivityStack.getInstance().setCurrentActivity(onTop);
        Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey");
        new HomeWatcherReceiver().onReceive(app, intent);
    }

    @Test
    public void homeDuringNavigationReopensItOnTheNextStart() {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("map_navi", 0).edit().putBoolean("navi_exist", true).commit();

        pressHome(app, Robolectric.buildActivity(HomeWifiActivity.class).get());
        assertFalse(app.getSharedPreferences("home_press", 0).getBoolean("navi_home_press", true));
        Robolectric.buildActivity(HomeWifiActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();

        pressHome(app, Robolectric.buildActivity(NaviActivity.class).get());
        assertTrue(app.getSharedPreferences("home_press", 0).getBoolean("navi_home_press", false));
        Robolectric.buildActivity(HomeWifiActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NaviActivity.class.getName(), next.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
