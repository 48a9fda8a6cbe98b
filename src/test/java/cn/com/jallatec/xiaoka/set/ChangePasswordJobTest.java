package cn.com.jallatec.xiaoka.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.chatui.ProfileAndFriendSearchTest;
import cn.com.jallatec.xiaoka.map.Backend;
import cn.com.jallatec.xiaoka.util.UserRequest;
import servers.verify.Sms;

/**
 * Changing the password: the number of the user logged in on the login screen (the screen reads it
 * from the user name the messaging server hands out) asks for a code (the countdown runs); the code that
 * the verification service made arrives by SMS and is checked, then the new password form shows, and the new password goes to
 * the backend (its replacement in stubs/servers), which then logs in with it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChangePasswordJobTest {

    private static final String PHONE = "13912345011";
    private final ProfileAndFriendSearchTest login = new ProfileAndFriendSearchTest();

    @BeforeClass
    public static void startServers() throws Exception {
        ProfileAndFriendSearchTest.startServers();
    }

    @AfterClass
    public static void stopServers() {
        ProfileAndFriendSearchTest.stopServers();
    }

    /** Logged in on the login screen, as the messaging server names the user. */
    @Before
    public void logIn() throws Exception {
        login.logIn();
    }

    @After
    public void signOut() throws Exception {
        login.cleanUp();
    }

    @Test
    public void aVerifiedNumberGetsItsNewPassword() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS);

        ActivityController<ChangePwdActivity> controller = Robolectric.buildActivity(ChangePwdActivity.class).setup();
        ChangePwdActivity change = controller.get();
        assertEquals(PHONE, ((TextView) change.findViewById(R.id.change_phone)).getText().toString());
        Button getCode = (Button) change.findViewById(R.id.btn);
        getCode.performClick();
        assertFalse(getCode.isEnabled());
        assertEquals("60s", getCode.getText().toString());

        // The verification service's code arrives by SMS, fills the code field and is checked.
        for (int waited = 0; !"验证码已经发送，请注意查收".equals(ShadowToast.getTextOfLatestToast()) && waited < 15000; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Sms.deliver(app, "10690000", "验证码 " + Backend.servers.verify.latest(PHONE).code);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Backend.servers.verify.latest(PHONE).code, ((EditText) change.findViewById(R.id.login_code)).getText().toString());
        View verify = change.findViewById(R.id.login_loginbutton);
        verify.performClick();
        for (int waited = 0; verify.getVisibility() != View.GONE && waited < 15000; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.VISIBLE, change.findViewById(R.id.rl_pwd).getVisibility());
        assertEquals(View.GONE, verify.getVisibility());

        ((EditText) change.findViewById(R.id.login_npassword)).setText("newpass1");
        ((EditText) change.findViewById(R.id.login_npassword1)).setText("newpass1");
        change.findViewById(R.id.login_submit).performClick();
        for (int waited = 0; !change.isFinishing() && waited < 15000; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(change.isFinishing());
        assertEquals("0", UserRequest.loginUser(app, PHONE, "newpass1").get("status"));
        controller.pause().stop().destroy();
    }
}
