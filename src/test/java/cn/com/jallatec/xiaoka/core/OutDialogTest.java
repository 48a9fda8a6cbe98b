/*
 * Simulates the messaging server disconnecting the app with a NotAuthorized error in the Connect
 * domain. It waits for the app start to finish its SDK setup and posts a notification for the
 * logout to cancel. It checks that OutDialogActivity is started and the notifications are cleared,
 * then opens the dialog from that intent and checks its text and that its button goes home.
 */
package cn.com.jallatec.xiaoka.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.m800.sdk.M800Error;
import com.m800.phoneverification.impl.connect.M800VerificationConfig;

import cn.com.jallatec.xiaoka.HomeActivity;
import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.util.OutDialogActivity;

/** When the messaging server kicks the account (logged in elsewhere), the app logs out, the dialog says so and OK goes home. */
@RunWith(RobolectricTestRunner.class)
public class OutDialogTest {

    /**
     * Checks the condition up to 1000 times, each time giving the main looper 50 ms and sleeping
     * 20 ms of real time; on timeout it returns without failing, so the assertions that follow
     * report it.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    @Test
    public void aKickLogsOutAndTheDialogSaysTheAccountMovedAndGoesHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the start has configured the messaging SDK and bound the chat service (its last step adds this address)
        waitFor(() -> M800VerificationConfig.baseUrls.contains("https://ivs.elvavo.com"));
        ShadowLooper.idleMainLooper();
        // the chat service's notifications, which the logout's last step cancels
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting one notification gives the logout something to cancel, so a count of zero
        // afterwards shows the cancel happened.
        notifications.notify(112233, new Notification());
        // A NotAuthorized code in the Connect domain is the disconnect reason treated as the
        // account being used elsewhere.
        BaseApplication.getInstance().onDisconnectedFromM800(
                new M800Error(M800Error.M800ErrorCode.NotAuthorized.ordinal(), M800Error.M800ErrorDomain.Connect.name(), ""));
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(OutDialogActivity.class.getName(), shown.getComponent().getClassName());
        // The cancel happens after the dialog is started and not on the calling thread, hence the
        // wait before the count is asserted.
        waitFor(() -> shadowOf(notifications).size() == 0);
        assertEquals(0, shadowOf(notifications).size());

        // Built from the started intent so the dialog gets the extras the logout put there.
        OutDialogActivity dialog = Robolectric.buildActivity(OutDialogActivity.class, shown).setup().get();
        String text = ((TextView) dialog.findViewById(R.id.title)).getText().toString();
        // The message must contain a time in two-digit hours and minutes, such as 09:05.
        assertTrue(text, text.matches("您的账号于\\d\\d:\\d\\d 在另一部设备上"));
        dialog.findViewById(R.id.negativeButton).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(dialog).getNextStartedActivity().getComponent().getClassName());
        assertTrue(dialog.isFinishing());
    }
}
