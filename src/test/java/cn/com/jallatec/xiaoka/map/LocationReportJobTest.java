/*
 * Signs a user in and opens the settings screen so the app has a screen in front. It then sets
 * amap.location to a point beside the packet the servers keep and lets six seconds of looper time
 * pass so the location service takes the fix. The test polls the backend's red packet list until
 * the claim appears, then searches the shown dialogs for the packet pop-up and checks its amount
 * and type.
 */
package cn.com.jallatec.xiaoka.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import cn.com.jallatec.xiaoka.R;

import cn.com.jallatec.xiaoka.domain.RedPacked;
import cn.com.jallatec.xiaoka.map.service.LocationServiceProvider;
import cn.com.jallatec.xiaoka.set.MysettingActivity;
import cn.com.jallatec.xiaoka.util.ServerRequests;

/**
 * The app's LocationService reports each new position to the backend (its replacement in
 * stubs/servers keeps a red packet at Tiananmen); a position there claims the packet for the
 * user, and the app, in front with a screen open, shows the packet's pop-up.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LocationReportJobTest {

    @BeforeClass
    public static void startServers() throws Exception {
        Backend.start();
    }

    @AfterClass
    public static void stopServers() {
        Backend.stop();
    }

    /**
     * Clears the position so no later test class starts at the packet's place.
     */
    @After
    public void forget() {
        System.clearProperty("amap.location");
    }

    @Test
    public void aPositionNearARedPacketClaimsItAndShowsItsPopUp() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Backend.signIn(context, "13800000001");
        Robolectric.buildActivity(MysettingActivity.class).setup();
        System.setProperty("amap.location", "39.9088,116.3975");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Confirms that the service took the new fix before the test starts waiting on the
        // backend.
        assertEquals(39.9088, LocationServiceProvider.getLocationService().getLastLocation().getLatitude(), 1e-6);

        List<RedPacked> packets = ServerRequests.getRedPacketList();
        // Polls on the wall clock every 100 ms, up to 150 times, because the claim is made by the
        // report off the main thread; the size check fails if nothing came.
        for (int waited = 0; packets.isEmpty() && waited < 15000; waited += 100) {
            Thread.sleep(100);
            packets = ServerRequests.getRedPacketList();
        }
        assertEquals(1, packets.size());
        assertEquals("900001", packets.get(0).getPocketId());
        Dialog popUp = null;
        // the report's thread hands the pop-up to the main thread
        for (int waited = 0; popUp == null && waited < 10000; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // A dialog is taken as the pop-up if it has a tv_huafei view, so a match counts
            // whichever dialog was shown last.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                popUp = dialog.findViewById(R.id.tv_huafei) != null ? dialog : popUp;
            }
        }
        assertNotNull(popUp);
        assertEquals("5元", ((TextView) popUp.findViewById(R.id.tv_huafei)).getText().toString());
        assertEquals("红包", ((TextView) popUp.findViewById(R.id.tv_red_packet_type)).getText().toString());
    }
}
