/*
 * Checks that planning a route to an address the place search cannot resolve, with no position
 * fix, ends with a failure toast. The test grants fine location, lets the main looper run six
 * seconds and asserts that the location service still has no last location. It then starts the
 * route screen with only an end address, gives the window focus, drains the looper and reads the
 * latest toast.
 */
package cn.com.jallatec.xiaoka.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import cn.com.jallatec.xiaoka.map.activity.RoutePlanActivity;
import cn.com.jallatec.xiaoka.map.service.LocationServiceProvider;

/**
 * Without a position fix, geocoding an address the place search cannot find still answers (no
 * place), so route planning says so instead of waiting for ever.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PlaceLookupWithoutFixTest {

    @Test
    public void anUnknownAddressWithoutAFixIsReported() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Six simulated seconds on the main looper give the location service time to report, so
        // the null check after it shows that no fix came in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(LocationServiceProvider.getLocationService().getLastLocation());

        // The intent carries a plan type and an end address but no start point.
        Intent unknown = new Intent(RuntimeEnvironment.getApplication(), RoutePlanActivity.class)
                .putExtra("plantype", 2).putExtra("endAddress", "无名之地");
        ActivityController<RoutePlanActivity> plan = Robolectric.buildActivity(RoutePlanActivity.class, unknown).setup();
        // Window focus is given after setup, and the test expects the lookup's answer only once
        // the looper is drained.
        plan.windowFocusChanged(true);
        // Idling delivers the queued lookup result and the toast it leads to.
        shadowOf(Looper.getMainLooper()).idle();
        // The toast text is compared exactly.
        assertEquals("地点解析失败", ShadowToast.getTextOfLatestToast());
    }
}
