/*
 * Runs BroadcastService on queued TextTts items and checks the order and outcome of each one.
 * speak turns voice output on, initialises the speech manager, resets the service's cancelled
 * flag, creates the service and enqueues the items. It then alternates real sleeps with
 * main-looper time until every item has called back. Statuses collects each callback's status in
 * arrival order, and the speech engine's log lines under the "SpeechSynthesizer" tag show which
 * texts were spoken.
 */
package cn.com.jallatec.xiaoka.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import cn.com.jallatec.xiaoka.iflytek.BroadcastService;
import cn.com.jallatec.xiaoka.iflytek.IflytekManager;
import cn.com.jallatec.xiaoka.iflytek.VoiceConfig;
import cn.com.jallatec.xiaoka.iflytek.bean.TextTts;

/** BroadcastService speaks the queued texts one after the other. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BroadcastServiceTest {

    @Test
    public void queuedTextsAreSpokenInTurn() throws Exception {
        Statuses statuses = new Statuses();
        speak(100, statuses, new TextTts(TextTts.BrocdcastType.TEXT, "你好，小咖在这里", statuses),
                new TextTts(TextTts.BrocdcastType.TEXT, "已为您打开音乐", statuses));
        // Two queued texts, each reporting status 1 once, in queue order.
        assertEquals("[1, 1]", statuses.toString());
        List<String> spoken = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SpeechSynthesizer")) {
            // Keeps the part of each log message after the first ": ", which is the text that was
            // passed to the engine.
            spoken.add(item.msg.substring(item.msg.indexOf(": ") + 2));
        }
        assertEquals("[你好，小咖在这里, 已为您打开音乐]", spoken.toString());
    }

    @Test
    public void aSoundThatCannotBeOpenedFailsAndTheNextTextIsStillSpoken() throws Exception {
        Statuses statuses = new Statuses();
        speak(50, statuses, new TextTts(TextTts.BrocdcastType.AUDIO, "/sdcard/xiaoka/missing.mp3", statuses),
                new TextTts(TextTts.BrocdcastType.TEXT, "已为您打开地图", statuses));
        // the sound fails (4), then the text after it is spoken (1)
        assertEquals("[4, 1]", statuses.toString());
    }

    /** The statuses the queued items report, in order. */
    private static final class Statuses extends ArrayList<Integer> implements IflytekManager.TtsCallback {
        @Override
        public void onStatus(int status) {
            add(status);
        }
    }

    /**
     * With voice output on, runs the service on the queued items until each has reported a status
     * or the waits (of 100 ms, with 500 ms of the main looper each) run out.
     */
    private static void speak(int waits, Statuses statuses, TextTts... queued) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Written with commit rather than apply, so the setting is on disk before the service
        // reads it.
        app.getSharedPreferences("set_config", 0).edit().putBoolean("voice", true).commit();
        VoiceConfig.setAppContext(app);
        IflytekManager.getInstance().init(app);
        // The flag is static, so a value left by an earlier run would otherwise stop the new
        // queue.
        BroadcastService.cancelled = false;
        ServiceController<BroadcastService> service = Robolectric.buildService(BroadcastService.class).create();
        try {
            for (TextTts item : queued) {
                BroadcastService.enqueue(item);
            }
            // With waits 100 this allows up to about 10 s of real time and 50 s of looper time,
            // and it stops as soon as the number of statuses equals the number of queued items.
            for (int i = 0; i < waits && statuses.size() < queued.length; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
        } finally {
            // Destroyed in finally, so the service stops even when a wait is interrupted.
            service.destroy();
        }
    }
}
