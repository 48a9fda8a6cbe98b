package cn.com.jallatec.xiaoka.servers;

import static cn.com.jallatec.xiaoka.servers.ReplacementServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.dialog.HitEggDialog;
import cn.com.jallatec.xiaoka.set.VoiceSettingActivity;

/** Where the car is (the location service's fix), the backend's eggs open their song. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PlaceScreensTest {

    @BeforeClass
    public static void startServers() throws Exception {
        ReplacementServers.start();
    }

    @After
    public void cleanUp() {
        System.clearProperty("amap.location");
        ReplacementServers.cleanUp();
    }

    @AfterClass
    public static void stopServers() {
        ReplacementServers.stop();
    }

    @Test
    public void aFixNearAnEggOpensItWithItsSong() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReplacementServers.signIn(app, "13500000011");
        ReplacementServers.open(VoiceSettingActivity.class, null);
        // where the sample egg lies; the location service reports its first fix to the backend
        System.setProperty("amap.location", "22.543099,114.057868");
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        Intent[] egg = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && HitEggDialog.class.getName().equals(next.getComponent().getClassName())) {
                egg[0] = next;
            }
            return egg[0] != null;
        });
        HitEggDialog dialog = ReplacementServers.open(HitEggDialog.class, egg[0]);
        assertEquals("晴天示例曲", ((TextView) dialog.findViewById(R.id.hit_egg_songname)).getText().toString());
    }
}
