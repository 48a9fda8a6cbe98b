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
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("set_config", 0).edit().putBoolean("voice", true).commit();
        VoiceConfig.setAppContext(app);
        IflytekManager.getInstance().init(app);
        BroadcastService.cancelled = false;
        final List<Integer> statuses = new ArrayList<>();
        ServiceController<BroadcastService> service = Robolectric.buildService(BroadcastService.class).create();
        try {
            for (String text : new String[] {"你好，小咖在这里", "已为您打开音乐"}) {
                BroadcastService.enqueue(new TextTts(TextTts.BrocdcastType.TEXT, text, new IflytekManager.TtsCallback() {
                    @Override
                    public void onStatus(int status) {
                        statuses.add(status);
                    }
                }));
            }
            for (int i = 0; i < 100 && statuses.size() < 2; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
        } finally {
            service.destroy();
        }
        assertEquals("[1, 1]", statuses.toString());
        List<String> spoken = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SpeechSynthesizer")) {
            spoken.add(item.msg.substring(item.msg.indexOf(": ") + 2));
        }
        assertEquals("[你好，小咖在这里, 已为您打开音乐]", spoken.toString());
    }

    @Test
    public void aSoundThatCannotBeOpenedFailsAndTheNextTextIsStillSpoken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("set_config", 0).edit().putBoolean("voice", true).commit();
        VoiceConfig.setAppContext(app);
        IflytekManager.getInstance().init(app);
        BroadcastService.cancelled = false;
        final List<Integer> statuses = new ArrayList<>();
        IflytekManager.TtsCallback callback = new IflytekManager.TtsCallback() {
            @Override
            public void onStatus(int status) {
                statuses.add(status);
            }
        };
        ServiceController<BroadcastService> service = Robolectric.buildService(BroadcastService.class).create();
        try {
            BroadcastService.enqueue(new TextTts(TextTts.BrocdcastType.AUDIO, "/sdcard/xiaoka/missing.mp3", callback));
            BroadcastService.enqueue(new TextTts(TextTts.BrocdcastType.TEXT, "已为您打开地图", callback));
            for (int i = 0; i < 50 && statuses.size() < 2; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
        } finally {
            service.destroy();
        }
        // the sound fails (4), then the text after it is spoken (1)
        assertEquals("[4, 1]", statuses.toString());
    }
}
