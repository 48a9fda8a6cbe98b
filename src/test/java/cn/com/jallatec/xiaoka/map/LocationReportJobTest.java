package cn.com.jallatec.xiaoka.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import cn.com.jallatec.xiaoka.domain.RedPacked;
import cn.com.jallatec.xiaoka.map.service.LocationServiceProvider;
import cn.com.jallatec.xiaoka.util.ServerRequests;

/**
 * The app's LocationService reports each new position to the backend (its replacement in
 * stubs/servers keeps a red packet at Tiananmen); a position there claims the packet for the
 * user. (With no screen open, no pop-up is shown; PopupJobsTest covers the pop-up.)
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

    @After
    public void forget() {
        System.clearProperty("amap.location");
    }

    @Test
    public void aPositionNearARedPacketClaimsIt() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        Backend.signIn(context, "13800000001");
        System.setProperty("amap.location", "39.9088,116.3975");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(39.9088, LocationServiceProvider.getLocationService().getLastLocation().getLatitude(), 1e-6);

        List<RedPacked> packets = ServerRequests.getRedPacketList();
        for (int waited = 0; packets.isEmpty() && waited < 15000; waited += 100) {
            Thread.sleep(100);
            packets = ServerRequests.getRedPacketList();
        }
        assertEquals(1, packets.size());
        assertEquals("900001", packets.get(0).getPocketId());
    }
}
