/*
 * Checks the assistant chat screens under Robolectric against the replacement backend. A typed
 * question and a spoken one must each add exactly two conversation rows, the second holding the
 * robot's answer; for speech the test grants microphone permission, sets the iflytek.heard
 * property to the question and holds the talk button past a long press. shownTexts and collect
 * read a row by building it from the adapter and joining the texts of its visible TextViews. The
 * last test checks that the home assistant's voice toggle shows and hides its talk panel.
 */
package cn.com.jallatec.xiaoka.chatui;

import static org.junit.Assert.assertFalse;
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
import cn.com.jallatec.xiaoka.communicate.view.HomeAiChatActivity;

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
 * chat robot; the answer follows the question. Its 语音 switches between the text field with 发送 and
 * the talk button.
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
        // Cleared before the shared cleanup so the words set by the spoken-question test do not
        // carry into later tests in the same JVM.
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
        // Builds a new row view from the adapter with no view to recycle, so the texts reflect the
        // adapter's current data even if the list has not laid that row out.
        StringBuilder texts = new StringBuilder();
        collect(list.getAdapter().getView(position, null, list), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // A hidden view is skipped with its whole subtree, so texts in hidden bubbles never count
        // toward a contains check.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Each text is followed by '|', so a row with a question bubble "a" and a blank name
            // gives "a||"; callers only use contains.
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
        // The count is taken after the screen settles, so any greeting rows already there do not
        // count; the question and the answer must raise it by exactly 2.
        final int before = list.getAdapter().getCount();
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("你是谁");
        chat.findViewById(R.id.chat_send).performClick();

        assertTrue(AppTestSupport.settleUntil(20000, () -> list.getAdapter().getCount() == before + 2));
        assertTrue(shownTexts(list, before).contains("你是谁"));
        // Row before+1 is the answer, since the question's row lands first at index before.
        assertTrue(shownTexts(list, before + 1).contains("我是小咖，你的车载语音助手"));
    }

    @Test
    public void aSpokenQuestionHeldToTalkGetsTheRobotsAnswer() throws Exception {
        // Granted before the screen opens, so the talk button can start recording.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Set before the screen opens; cleanUp clears it again.
        System.setProperty("iflytek.heard", "你是谁");
        AppTestSupport.settle(1500);
        AiChatActivity chat = AppTestSupport.open(AiChatActivity.class, null);
        AppTestSupport.settle(500);
        final ListView list = (ListView) chat.findViewById(R.id.ll_chat_list);
        final int before = list.getAdapter().getCount();
        View talk = chat.findViewById(R.id.chat_down_speak), field = chat.findViewById(R.id.et_sendmessage);
        // The screen starts in text mode, with the emoji and recording panels hidden.
        assertTrue(field.isShown() && !talk.isShown());
        assertFalse(chat.findViewById(R.id.face_relativelayout).isShown() || chat.findViewById(R.id.layout_record_show).isShown());
        chat.findViewById(R.id.btn_voice_add).performClick();
        assertTrue(talk.isShown() && !field.isShown());
        long down = SystemClock.uptimeMillis();
        // Touch down at (1,1); the 1.5 s settle that follows runs the main looper, so the
        // long-press callback that starts recording fires while the button is held.
        talk.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // held past the long press, which starts the recording, and a second and a half in all
        AppTestSupport.settle(1500);
        // The up event reuses the same down time so the view sees one gesture lasting about 1.5 s.
        talk.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));

        // the recording's bubble, then the answer to the words heard
        assertTrue(AppTestSupport.settleUntil(20000, () -> list.getAdapter().getCount() == before + 2));
        // Only the answer is checked here; row before holds the recording's bubble rather than
        // text.
        assertTrue(shownTexts(list, before + 1).contains("我是小咖，你的车载语音助手"));
        chat.findViewById(R.id.btn_voice_add).performClick();
        // A second voice toggle restores text mode, with both the field and the send button shown.
        assertTrue(field.isShown() && chat.findViewById(R.id.chat_send).isShown() && !talk.isShown());
    }

    @Test
    public void theHomeAssistantsTalkPanelShowsOnlyWhileVoiceIsChecked() {
        AppTestSupport.settle(1500);
        HomeAiChatActivity chat = AppTestSupport.open(HomeAiChatActivity.class, null);
        View panel = chat.findViewById(R.id.chat_voice);
        // The panel starts hidden; each click on the voice toggle flips it.
        assertFalse(panel.isShown());
        chat.findViewById(R.id.btn_voice_add).performClick();
        assertTrue(panel.isShown());
        chat.findViewById(R.id.btn_voice_add).performClick();
        assertFalse(panel.isShown());
    }
}
