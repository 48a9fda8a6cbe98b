package cn.com.jallatec.xiaoka.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.com.jallatec.xiaoka.HomeActivity;
import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderActivity;
import cn.com.jallatec.xiaoka.iflytek.MessageStore;
import cn.com.jallatec.xiaoka.iflytek.bean.MaskMessage;

/** Voice orders from the home screen: the wake word, a command that matches, and one that doesn't. */
@RunWith(RobolectricTestRunner.class)
public class VoiceOrderTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After
    public void tearDown() {
        System.clearProperty("iflytek.heard");
        System.clearProperty("iflytek.wakeup");
    }

    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the voice button on the home screen and opens the overlay it starts. */
    private ActivityController<IflytekOrderActivity> sayToTheOverlay(String heard) {
        System.setProperty("iflytek.heard", heard);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        home.findViewById(R.id.iv_xiaoka).performClick();
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(IflytekOrderActivity.class.getName(), overlay.getComponent().getClassName());
        ActivityController<IflytekOrderActivity> controller = Robolectric.buildActivity(IflytekOrderActivity.class, overlay).setup();
        // VoiceCommandManager drops results that come within 3 s of the start on the wall clock
        sleep(3100);
        return controller;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void theWakeWordOpensTheVoiceOverlay() {
        // not the first start (which writes the default settings, wake-up off), and wake-up on
        app.getSharedPreferences("jallatec_config", 0).edit().putBoolean("first_install", false).commit();
        app.getSharedPreferences("set_config", 0).edit().putBoolean("speak_wake_up", true).commit();
        System.setProperty("iflytek.wakeup", "小咖小咖");
        Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
        idle(2000);
        assertEquals(IflytekOrderActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aKnownPhraseRunsItsCommandAndClosesTheOverlay() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ActivityController<IflytekOrderActivity> overlay = sayToTheOverlay("声音调大点");
        idle(5000);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(overlay.get().isFinishing());
    }

    @Test
    public void anUnknownPhraseIsShownAsTheUsersLineAndRunsNoCommand() {
        ActivityController<IflytekOrderActivity> overlay = sayToTheOverlay("今天天气怎么样");
        idle(5000);
        boolean shown = false;
        for (MaskMessage message : MessageStore.getInstance().getMessages()) {
            shown |= message.senderMessageType == MaskMessage.UserType.USER && "今天天气怎么样".equals(message.senderMessageContent);
        }
        assertTrue(shown);
        // nothing matched, so the overlay stays open for the chat robot's answer
        assertTrue(!overlay.get().isFinishing());
    }
}
