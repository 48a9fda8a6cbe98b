package cn.com.jallatec.xiaoka.music;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.playback.PlayServiceHelper;
import cn.com.jallatec.xiaoka.music.service.AudioPlayService;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the music tests share: the speaker stand-in (every source plays for three minutes), waiting
 * on the play service's own thread, sample audio and the replacement servers.
 */
final class MusicTest {

    private MusicTest() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /** Opens a screen as Android does; closeScreens() takes it down again. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    static <T extends Activity> T open(Class<T> screen) {
        return open(screen, null);
    }

    /** Screens register voice handlers on a shared handler while in front; leaving takes them off. */
    static void closeScreens() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = screens.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        screens.clear();
    }

    /** Confirms playing on mobile data in the question that asks it (a loading dialog may stand over it). */
    static void confirm() {
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            android.widget.TextView message = shown.get(i).findViewById(cn.com.jallatec.xiaoka.R.id.message);
            if (shown.get(i).isShowing() && message != null && message.getText().toString().contains("未处于WIFI")) {
                shown.get(i).findViewById(cn.com.jallatec.xiaoka.R.id.positiveButton).performClick();
                return;
            }
        }
        fail("no question about mobile data is shown");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the play service works on its own thread. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
            SystemClock.sleep(25);
        }
        cn.com.jallatec.xiaoka.music.service.AudioPlayService s = PlayServiceHelper.getAudioPlayService();
        fail("condition not reached: service=" + s + (s == null ? "" : " state=" + s.getPlayState() + " pos=" + s.getPlayPosition()
                + " prepare=" + s.getPreparePosition() + " size=" + s.getPlayListSize() + " current=" + s.getCurrentAudio() + " dur=" + s.getDuration()));
    }

    /**
     * The bound service, once its own thread has run what the launch queued there (restoring the saved list and
     * the launch's start command): that run plays whatever state it finds, so a request made before it is
     * played twice, the second time later and from the start.
     */
    static AudioPlayService service() throws Exception {
        await(() -> PlayServiceHelper.getAudioPlayService() != null);
        AudioPlayService service = PlayServiceHelper.getAudioPlayService();
        Field executor = AudioPlayService.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(service)).submit(() -> { }).get(10, TimeUnit.SECONDS);
        return service;
    }

    static boolean current(AudioPlayService service, String aid) {
        AudioBean current = service.getCurrentAudio();
        return current != null && aid.equals(current.aid);
    }

    static AudioBean audio(String aid, String title) {
        AudioBean bean = new AudioBean();
        bean.aid = aid;
        bean.title = title;
        bean.artist = "歌手" + aid;
        bean.albumId = "album" + aid;
        bean.playurl = "http://audio.example/" + aid + ".mp3";
        bean.from = "0";
        return bean;
    }

    static void startServers() throws Exception {
        cn.com.jallatec.xiaoka.map.Backend.start();
    }

    static void stopServers() {
        cn.com.jallatec.xiaoka.map.Backend.stop();
    }
}
