/*
 * Drives the login screen under Robolectric against the replacement backend that AppTestSupport
 * starts once for the class. One test checks the form's two hints and that the password field
 * masks what is typed. The other registers a user through UserRequest, logs in with a wrong
 * password and expects an error tip in the message layout, then logs in correctly and waits for
 * the login_config preferences to hold status "1" and the phone as login id. Each test installs
 * the crash guard first and hands its screens and login state to AppTestSupport.cleanUp
 * afterwards.
 */
package cn.com.jallatec.xiaoka.chatui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.method.PasswordTransformationMethod;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.view.MLoginActivity;
import cn.com.jallatec.xiaoka.util.UserRequest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** Logging in with a phone number and password against the app's backend. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountTest {

    @Before
    public void guardCrashes() {
        // Installed before each test because the app's crash reporters would otherwise end the
        // whole test JVM on an uncaught exception in a background thread.
        AppTestSupport.guardCrashes();
    }

    @After
    public void cleanUp() {
        // Closes the screens this test opened and clears the login record and messaging data, so a
        // successful login here cannot leak into the next test; it rethrows the first failure only
        // after every step has run.
        AppTestSupport.cleanUp();
    }

    @BeforeClass
    public static void startServers() throws Exception {
        // Runs once per class, so both tests share the same backend.
        AppTestSupport.startServers();
    }

    @AfterClass
    public static void stopServers() {
        AppTestSupport.stopServers();
    }

    /**
     * Opens a fresh login screen on every call, types both fields and clicks login, then returns
     * at once without waiting; callers poll for the outcome because the backend answers
     * asynchronously.
     */
    private static MLoginActivity logIn(String phone, String password) {
        MLoginActivity login = AppTestSupport.open(MLoginActivity.class, null);
        ((EditText) login.findViewById(R.id.login_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_loginbutton).performClick();
        return login;
    }

    @Test
    public void theLoginFormSaysWhatGoesWhereAndHidesThePassword() {
        MLoginActivity login = AppTestSupport.open(MLoginActivity.class, null);
        EditText password = (EditText) login.findViewById(R.id.login_password);
        password.setText("mima1234");
        assertEquals("请输入手机号", String.valueOf(((EditText) login.findViewById(R.id.login_phone)).getHint()));
        assertEquals("请输入密码", String.valueOf(password.getHint()));
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void theRightPasswordRecordsTheLoginAndAWrongOneSaysSo() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Gives the app's start-up work 1.5 s of main-looper time before the user is registered.
        AppTestSupport.settle(1500);
        UserRequest.registerUser(app, "13912345001", "secret1", "139****5001");

        final MLoginActivity wrong = logIn("13912345001", "badpass");
        // The tip appears only when the backend's rejection arrives, so this waits up to 20 s for
        // the first child view of the message layout.
        assertTrue(AppTestSupport.settleUntil(20000, () -> {
            ViewGroup tips = (ViewGroup) wrong.findViewById(R.id.message_layout);
            return tips.getChildCount() > 0;
        }));
        ViewGroup tips = (ViewGroup) wrong.findViewById(R.id.message_layout);
        assertEquals("密码错误!", ((TextView) tips.getChildAt(0)).getText().toString());

        // Opens a second login screen; the rejected one stays open until cleanUp closes both,
        // newest first.
        logIn("13912345001", "secret1");
        final SharedPreferences login = app.getSharedPreferences("login_config", Context.MODE_PRIVATE);
        // Polled because the status is written only after the asynchronous login succeeds;
        // login_id is checked only once the status reads "1".
        assertTrue(AppTestSupport.settleUntil(20000, () -> "1".equals(login.getString("login_status", null))));
        assertEquals("13912345001", login.getString("login_id", null));
    }
}
