/*
 * Starts the backend, grants READ_PHONE_STATE, sets up HomeActivity, then polls the main looper
 * until a dialog is showing. The test passes only if the dialog's visible text contains both the
 * new-version phrase and 1.0.15. texts() flattens the dialog's view tree into one string for that
 * check, and tearDown stops the backend that the test started.
 */
package cn.com.jallatec.xiaoka.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.com.jallatec.xiaoka.HomeActivity;
import cn.com.jallatec.xiaoka.map.Backend;

/** With the phone-state permission, home asks the upgrade server and offers a newer version. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @After
    public void tearDown() {
        // Runs even when an assertion fails, so the backend started in the test never stays up
        // into the next test.
        Backend.stop();
    }

    /**
     * Walks the tree depth-first. A TextView adds its text plus a space, a ViewGroup joins its
     * children in order, and any other view adds "". A layout holding a title and a Button
     * therefore yields "title button ", because Button is a TextView.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    @Test
    public void aNewerVersionIsOffered() throws Exception {
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(HomeActivity.class).setup();
        Dialog dialog = null;
        // Allows up to 100 rounds, about 10 s in total. Each round's real sleep lets work off the
        // main thread progress, and idleFor then runs whatever became due on the main looper.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Dialog latest = ShadowDialog.getLatestDialog();
            // A dialog that was created but already dismissed may still be the latest one, so only
            // a showing dialog ends the wait.
            if (latest != null && latest.isShowing()) {
                dialog = latest;
            }
        }
        assertTrue(dialog != null);
        String shown = texts(dialog.getWindow().getDecorView());
        // Passing shown as the message puts the collected text into the failure report.
        assertTrue(shown, shown.contains("新版本") && shown.contains("1.0.15"));
    }
}
