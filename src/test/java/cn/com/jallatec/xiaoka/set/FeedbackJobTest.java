/*
 * Robolectric test of the feedback screen against the backend, which is started once for the
 * class. It signs in a number, types an eight-character complaint and checks the "8/300" counter.
 * It then submits the text and waits until a message view appears in message_layout, which must
 * read "提交成功!".
 */
package cn.com.jallatec.xiaoka.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.map.Backend;

/** Feedback: the text counts against 300 and goes to the backend (its replacement in stubs/servers). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FeedbackJobTest {

    @BeforeClass
    public static void startServers() throws Exception {
        // Started once for the class; the single test signs in through Backend.signIn.
        Backend.start();
    }

    @AfterClass
    public static void stopServers() {
        Backend.stop();
    }

    @Test
    public void feedbackIsCountedAndSent() throws InterruptedException {
        Backend.signIn(RuntimeEnvironment.getApplication(), "13900000001");
        ComplaintsActivity feedback = Robolectric.buildActivity(ComplaintsActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.et_complaints)).setText("导航播报声音太小");
        // The counter shows the text's length over the 300 limit; "导航播报声音太小" has eight characters.
        assertEquals("8/300", ((TextView) feedback.findViewById(R.id.tv_zi)).getText().toString());

        feedback.findViewById(R.id.btn_tj).performClick();
        ViewGroup messages = (ViewGroup) feedback.findViewById(R.id.message_layout);
        // Polls in 50 ms steps, idling the main looper, until the submit's answer adds a view or
        // 15 seconds of sleeping pass.
        for (int waited = 0; messages.getChildCount() == 0 && waited < 15000; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(messages.getChildCount() > 0);
        assertEquals("提交成功!", ((TextView) messages.getChildAt(0)).getText().toString());
    }
}
