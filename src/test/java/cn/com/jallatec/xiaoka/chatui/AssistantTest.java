package cn.com.jallatec.xiaoka.chatui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.view.AiChatActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * The assistant answers a typed question, or one spoken while its talk button is held, through the
 * chat robot; the answer follows the question.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AssistantTest {

    @Before
    public void guardCrashes() {
        AppTestSupport.guardCrashes();
    }

    @After
    public void cleanUp() {
        System.clearProperty("iflytek.heard");
        AppTestSupport.cleanUp();
    }

    @BeforeClass
    public static void startServers() throws Exception {
        AppTestSupport.startServers();
    }

    @AfterClass
    public static void stopServers() {
        AppTestSupport.stopServers();
    }

    /** The texts a row of the conversation shows. */
    private static String shownTexts(ListView list, int position) {
        StringBuilder texts = new StringBuilder();
        collect(list.getAdapter().getView(position, null, list), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void aTypedQuestionGetsTheRobotsAnswer() throws Exception {
        AppTestSupport.settle(1500);
        AiChatActivity chat = AppTestSupport.open(AiChatActivity.class, null);
        AppTestSupport.settle(500);
        final ListView list = (ListView) chat.findViewById(R.id.ll_chat_list);
        final int before = list.getAdapter().getCount();
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("你是谁");
        chat.findViewById(R.id.chat_send).performClick();

        assertTrue(AppTestSupport.settleUntil(20000, () -> list.getAdapter().getCount() == before + 2));
        assertTrue(shownTexts(list, before).contains("你是谁"));
        assertTrue(shownTexts(list, before + 1).contains("我是小咖，你的车载语音助手"));
    }

    @Test
    public void aSpokenQuestionHeldToTalkGetsTheRobotsAnswer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        System.setProperty("iflytek.heard", "你是谁");
        AppTestSupport.settle(1500);
        AiChatActivity chat = AppTestSupport.open(AiChatActivity.class, null);
        AppTestSupport.settle(500);
        final ListView list = (ListView) chat.findViewById(R.id.ll_chat_list);
        final int before = list.getAdapter().getCount();
        chat.findViewById(R.id.btn_voice_add).performClick();
        View talk = chat.findViewById(R.id.chat_down_speak);
        long down = SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // held past the long press, which starts the recording, and a second and a half in all
        AppTestSupport.settle(1500);
        talk.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));

        // the recording's bubble, then the answer to the words heard
        assertTrue(AppTestSupport.settleUntil(20000, () -> list.getAdapter().getCount() == before + 2));
        assertTrue(shownTexts(list, before + 1).contains("我是小咖，你的车载语音助手"));
    }
}
