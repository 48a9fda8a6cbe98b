/*
 * Registers a fake user-info callback that logs music pauses and resumptions into events, then
 * initialises IflytekManager. The tests drive speech output, grammar recognition and wake-up,
 * advancing the main looper's clock so each session can finish. They then compare the ordered
 * event log. The system properties iflytek.heard and iflytek.wakeup supply the phrase recognition
 * returns and the wake word, and tearDown clears them along with the registered callback.
 */
package cn.com.jallatec.xiaoka.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.WakeuperResult;

import cn.com.jallatec.xiaoka.callback.CallbackRegistry;
import cn.com.jallatec.xiaoka.callback.impl.DefaultUserInfo;
import cn.com.jallatec.xiaoka.iflytek.IflytekManager;

/** The voice engine: speech and listening pause the music and give it back; wake-up obeys its setting. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VoiceEngineTest {
    /**
     * Holds the ordered log written by the fake callback and by each test's speech callbacks.
     * Tests compare its toString, for example "[music paused, music resumed, spoken 1]".
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Starts true, so the first session finds music playing and pauses it. pauseMusic and
     * resumeMusic flip it, which keeps later isMusicPlaying answers consistent.
     */
    private boolean playing = true;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Only the three music methods are overridden; everything else keeps DefaultUserInfo's
        // behaviour.
        CallbackRegistry.getInstance().register(new DefaultUserInfo() {
            @Override public boolean isMusicPlaying() { return playing; }
            @Override public void pauseMusic() { playing = false; events.add("music paused"); }
            @Override public void resumeMusic() { playing = true; events.add("music resumed"); }
        });
        IflytekManager.getInstance().init(app);
    }

    @After
    public void tearDown() {
        // Unregistering stops this instance's fake, and its events list, from reaching later
        // tests.
        CallbackRegistry.getInstance().register(null);
        System.clearProperty("iflytek.heard");
        System.clearProperty("iflytek.wakeup");
    }

    /**
     * Moves the main looper's clock forward and runs posts that fall due; no real time passes.
     */
    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void speakingPausesTheMusicUntilTheTextIsSpoken() {
        IflytekManager.getInstance().startTts("已为您打开音乐", new IflytekManager.TtsCallback() {
            @Override
            public void onStatus(int status) {
                events.add("spoken " + status);
            }
        });
        // Right after startTts, speaking is already true and the pause is already logged, before
        // any looper time has run.
        assertTrue(IflytekManager.getInstance().isSpeaking());
        assertEquals("[music paused]", events.toString());
        // Five seconds of looper time let the text finish. The resume must come before the status
        // callback, which reports status 1.
        idle(5000);
        assertFalse(IflytekManager.getInstance().isSpeaking());
        assertEquals("[music paused, music resumed, spoken 1]", events.toString());
    }

    @Test
    public void aCommandSessionHandsBackTheWholeTextAndTheMusic() {
        // Set before startAsr so the session returns this whole phrase as its result.
        System.setProperty("iflytek.heard", "导航回家");
        IflytekManager.getInstance().startAsr("#ABNF 1.0 UTF-8;", new IflytekManager.AsrCallback() {
            @Override
            public void onResult(String result) {
                events.add("heard " + result);
            }

            @Override
            public void onError(int errorCode) {
                events.add("error " + errorCode);
            }
        });
        // The session counts as listening at once, before any looper time.
        assertTrue(IflytekManager.getInstance().isGrammarListening());
        idle(5000);
        assertEquals("[music paused, music resumed, heard 导航回家]", events.toString());

        // nothing said: the session ends in an error, and the music comes back too
        IflytekManager.getInstance().startAsr("#ABNF 1.0 UTF-8;", new IflytekManager.AsrCallback() {
            @Override
            public void onResult(String result) {
                events.add("heard " + result);
            }

            @Override
            public void onError(int errorCode) {
                events.add("error " + errorCode);
            }
        });
        // Ten seconds let the session end. Only the last two events are checked, a resume followed
        // by any error code, because the code's value is not fixed here.
        idle(10000);
        assertEquals("music resumed", events.get(events.size() - 2));
        assertTrue(events.get(events.size() - 1).startsWith("error "));
    }

    @Test
    public void theWakeWordIsHeardOnlyWithWakeUpSwitchedOn() {
        // The same callback serves both starts, so events shows what each start added.
        IflytekManager.WakeupCallback callback = new IflytekManager.WakeupCallback() {
            @Override
            public void onResult2(WakeuperResult result) {
                events.add("woken");
            }

            @Override
            public void onError2(SpeechError error) {
                events.add("wake error");
            }
        };
        System.setProperty("iflytek.wakeup", "小咖小咖");
        // The speak_wake_up preference is not yet true, so this start neither listens nor logs
        // anything.
        IflytekManager.getInstance().startWakeup(callback, "test");
        idle(3000);
        assertFalse(IflytekManager.getInstance().isWakeupListening());
        assertEquals("[]", events.toString());

        // commit writes synchronously, so the next startWakeup already reads true.
        app.getSharedPreferences("set_config", 0).edit().putBoolean("speak_wake_up", true).commit();
        IflytekManager.getInstance().startWakeup(callback, "test");
        idle(3000);
        // Exactly one wake event, from the second start only.
        assertEquals("[woken]", events.toString());
        IflytekManager.getInstance().stopWakeup();
        assertFalse(IflytekManager.getInstance().isWakeupListening());
    }
}
