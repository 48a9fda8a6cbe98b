/*
 * Checks that with the contacts permission granted, starting HomeActivity uploads hot words to the
 * speech engine. The upload is seen only through the app's log, so the test turns the log switch
 * on, polls the captured logs for the success message, and then checks the logged hot-word string.
 * tearDown turns the switch off again, because AppConfig is a singleton that outlives the test.
 */
package cn.com.jallatec.xiaoka.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import cn.com.jallatec.xiaoka.HomeActivity;
import cn.com.jallatec.xiaoka.callback.AppConfig;

/** With the contacts permission, home sends the speech engine its hot words: contacts and command phrases. */
@RunWith(RobolectricTestRunner.class)
public class HotWordUploadTest {

    /**
     * Returns the first captured log message, across all tags, that starts with prefix, or null
     * when none does; messages with a null text are skipped.
     */
    private static String logged(String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.startsWith(prefix)) {
                return item.msg;
            }
        }
        return null;
    }

    @After
    public void tearDown() {
        AppConfig.getInstance().getAppInfo().setLogEnabled(false);
    }

    @Test
    public void theContactsGrantUploadsTheHotWords() throws Exception {
        // the log switch of the about screen: the uploader reports through the app's log
        AppConfig.getInstance().getAppInfo().setLogEnabled(true);
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so the upload path sees the permission at start.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Polls up to 100 times, each with 100 ms of real sleep and 100 ms of main-looper time,
        // because the upload finishes off the main thread.
        for (int i = 0; i < 100 && logged("[讯飞上传热词]userword成功") == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(logged("[讯飞上传热词]userword成功") != null);
        String words = logged("[热词上传]hotString:");
        // The string is passed as the message so a failure prints the full hot-word text; it must
        // name both contact groups and hold two of the command phrases.
        assertTrue(words, words.contains("\"jallatec_constact\"") && words.contains("\"system_constact\"")
                && words.contains("导航回家") && words.contains("拨号键盘页"));
    }
}
