package cn.com.jallatec.xiaoka.servers;

import static cn.com.jallatec.xiaoka.servers.ReplacementServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowLooper;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.dialog.HitEggDialog;
import cn.com.jallatec.xiaoka.set.VoiceSettingActivity;

/** Where the car is (the location service's fix), the backend's eggs and red packets show up. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PlaceScreensTest {

    @BeforeClass
    public static void startServers() throws Exception {
        ReplacementServers.start();
    }

    @After
    public void signOut() {
        System.clearProperty("amap.location");
        ReplacementServers.signOut();
    }

    @AfterClass
    public static void stopServers() {
        ReplacementServers.stop();
    }

    /** A user in front of one of the app's screens at a place of stubs/servers/data/backend. */
    private static Application arriveAt(String place, String phone) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReplacementServers.signIn(app, phone);
        // the location service locates every five seconds and reports its first fix to the backend
        System.setProperty("amap.location", place);
        Activity screen = Robolectric.buildActivity(VoiceSettingActivity.class).setup().get();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = screen.getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        return app;
    }

    @Test
    public void aFixNearAnEggOpensItWithItsSong() throws Exception {
        Application app = arriveAt("22.543099,114.057868", "13500000011");
        Intent[] egg = new Intent[1];
        waitFor(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && HitEggDialog.class.getName().equals(next.getComponent().getClassName())) {
                egg[0] = next;
            }
            return egg[0] != null;
        });
        HitEggDialog dialog = Robolectric.buildActivity(HitEggDialog.class, egg[0]).setup().get();
        assertEquals("晴天示例曲", ((TextView) dialog.findViewById(R.id.hit_egg_songname)).getText().toString());
    }

    /** The red packet dialog's amount; the dialog is filled on the request's own thread. */
    private static String amountShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView amount = dialog == null ? null : (TextView) dialog.findViewById(R.id.tv_huafei);
        return amount == null ? "" : amount.getText().toString();
    }

    @Test
    public void aFixAtARedPacketShowsItsAmount() throws Exception {
        arriveAt("39.908823,116.39747", "13500000012");
        waitFor(() -> !amountShown().isEmpty());
        assertEquals("5元", amountShown());
    }
}
