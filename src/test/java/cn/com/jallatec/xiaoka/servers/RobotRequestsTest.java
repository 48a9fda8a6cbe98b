package cn.com.jallatec.xiaoka.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import cn.com.jallatec.xiaoka.api.AiHttpImpl;
import cn.com.jallatec.xiaoka.api.HttpCallBack;
import cn.com.jallatec.xiaoka.domain.TulinResponse;

/** The assistant's answers through api.AiHttpImpl against the chat robot's replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RobotRequestsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        ReplacementServers.start();
    }

    @AfterClass
    public static void stopServers() {
        ReplacementServers.stop();
    }

    private static String ask(Activity activity, String question) {
        final List<String> answers = new ArrayList<>();
        new AiHttpImpl().sendSpeechToTulin(question, new HttpCallBack<TulinResponse>() {
            @Override
            public void success(TulinResponse result) {
                answers.add(result.text);
            }

            @Override
            public void failure() {
                answers.add("failure");
            }
        }, activity);
        long until = System.currentTimeMillis() + 10000;
        while (answers.isEmpty() && System.currentTimeMillis() < until) {
            SystemClock.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answers.isEmpty() ? null : answers.get(0);
    }

    @Test
    public void assistantWorksOutSumsAndSaysWhatItDoesNotKnow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("等于8", ask(activity, "三加五等于几"));
        assertEquals("等于84", ask(activity, "12*(3+4)"));
        assertTrue(ask(activity, "现在几点").startsWith("现在是"));
        assertEquals("我是小咖，你的车载语音助手", ask(activity, "你是谁"));
        assertTrue(ask(activity, "火星上有没有加油站").contains("不知道"));
    }
}
