package cn.com.jallatec.xiaoka.chatui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvavo.database.ElvavoDatabase;
import com.m800.sdk.M800SDK;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.view.ForgetPwdActivity;
import cn.com.jallatec.xiaoka.communicate.view.MLoginActivity;
import cn.com.jallatec.xiaoka.communicate.view.RegisterActivity;
import cn.com.jallatec.xiaoka.map.Backend;
import cn.com.jallatec.xiaoka.util.LoginUtil;
import cn.com.jallatec.xiaoka.util.UserRequest;

import org.junit.AfterClass;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Registering and resetting a password both start by asking the backend whether the number is
 * taken: a code is requested (the countdown runs) only for a new number when registering and only
 * for a registered one when resetting; otherwise a dialog points the other way. The reset's code,
 * made by the verification service, is typed in and its new password then replaces the old one. A
 * new number's code is typed in (a wrong one first, refused) and leads to the password step (both
 * screens show it only then), then to the sign-up to the messaging server, logged in; logged out,
 * it logs in again.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RegisterAndResetTest {

    @Before
    public void guardCrashes() {
        AppTestSupport.guardCrashes();
    }

    @After
    public void cleanUp() throws Exception {
        AppTestSupport.endAddressBookSync();
        M800SDK.getInstance().getManagement().disconnect();
        AppTestSupport.cleanUp();
    }

    private Application app;

    @BeforeClass
    public static void startServers() throws Exception {
        AppTestSupport.startServers();
    }

    @AfterClass
    public static void stopServers() {
        AppTestSupport.stopServers();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS);
        AppTestSupport.settle(1500);
        UserRequest.registerUser(app, "13912345002", "secret2", "139****5002");
    }

    private static String dialogTitle() throws Exception {
        AppTestSupport.settleUntil(20000, () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.getWindow().findViewById(R.id.title)).getText().toString();
    }

    private static void awaitCountdown(final Button button) throws Exception {
        assertTrue(AppTestSupport.settleUntil(20000, () -> !button.isEnabled()));
        assertTrue(button.getText().toString().endsWith("s"));
    }

    /** The screen says the code was sent once the verification service has made it. */
    private static void awaitCodeSent() throws Exception {
        assertTrue(AppTestSupport.settleUntil(20000, () -> "验证码已经发送，请注意查收".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void registeringATakenNumberOffersLoginAndANewNumberGetsACode() throws Exception {
        Activity register = AppTestSupport.open(RegisterActivity.class, null);
        ((EditText) register.findViewById(R.id.regist_phone_number)).setText("13912345002");
        register.findViewById(R.id.regist_getcode).performClick();
        assertEquals("+8613912345002 已注册", dialogTitle());

        register = AppTestSupport.open(RegisterActivity.class, null);
        // the number and code step alone: no password can be set before the code is verified
        View passwordStep = register.findViewById(R.id.regist_setting_pwd);
        assertTrue(register.findViewById(R.id.regist_phone_verification).isShown() && !passwordStep.isShown());
        ((EditText) register.findViewById(R.id.regist_phone_number)).setText("13912345003");
        Button getCode = (Button) register.findViewById(R.id.regist_getcode);
        getCode.performClick();
        awaitCountdown(getCode);

        // the code the verification service made is typed in, after a wrong one is refused
        awaitCodeSent();
        String code = Backend.servers.verify.latest("13912345003").code;
        EditText codeInput = (EditText) register.findViewById(R.id.regist_phone_code);
        ViewGroup messages = (ViewGroup) register.findViewById(R.id.message_layout);
        codeInput.setText(code.equals("0000") ? "1111" : "0000");
        register.findViewById(R.id.regist_next).performClick();
        assertTrue(AppTestSupport.settleUntil(20000, () -> messages.getChildCount() > 0
                && "验证码错误！".equals(((TextView) messages.getChildAt(0)).getText().toString())));
        codeInput.setText(code);
        register.findViewById(R.id.regist_next).performClick();
        assertTrue(AppTestSupport.settleUntil(20000, () -> passwordStep.isShown()));

        // the number signs up to the messaging server with that verification and is logged in
        ((EditText) register.findViewById(R.id.regist_pwd)).setText("secret3");
        register.findViewById(R.id.regist_submit).performClick();
        assertTrue(AppTestSupport.settleUntil(40000, () -> AppTestSupport.loggedIn("+8613912345003@jallatec.m800-api.com")));
        assertTrue(Backend.servers.users.authenticate("+8613912345003", ElvavoDatabase.UserSettings.getPassword()));

        // logged out (as the settings screen does it, off the main thread), it logs in again
        Thread logout = new Thread(LoginUtil::logout);
        logout.start();
        assertTrue(AppTestSupport.settleUntil(20000, () -> !logout.isAlive()));
        assertFalse(M800SDK.getInstance().getManagement().isConnected());
        assertTrue(AppTestSupport.settleUntil(20000, () -> !Backend.servers.xmpp.isOnline("+8613912345003@jallatec.m800-api.com")));
        Activity login = AppTestSupport.open(MLoginActivity.class, null);
        ((EditText) login.findViewById(R.id.login_phone)).setText("13912345003");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret3");
        login.findViewById(R.id.login_loginbutton).performClick();
        assertTrue(AppTestSupport.settleUntil(40000, () -> AppTestSupport.loggedIn("+8613912345003@jallatec.m800-api.com") && login.isFinishing()));
    }

    @Test
    public void resettingAnUnknownNumberOffersRegistrationAndAKnownNumberGetsACodeThenTheNewPassword() throws Exception {
        Activity reset = AppTestSupport.open(ForgetPwdActivity.class, null);
        ((EditText) reset.findViewById(R.id.login_phone)).setText("13912345004");
        reset.findViewById(R.id.btn).performClick();
        assertEquals("+8613912345004", dialogTitle());

        reset = AppTestSupport.open(ForgetPwdActivity.class, null);
        View passwordStep = reset.findViewById(R.id.rl_pwd);
        assertTrue(reset.findViewById(R.id.rl_npw).isShown() && !passwordStep.isShown());
        ((EditText) reset.findViewById(R.id.login_phone)).setText("13912345002");
        Button getCode = (Button) reset.findViewById(R.id.btn);
        getCode.performClick();
        awaitCountdown(getCode);
        awaitCodeSent();
        ((EditText) reset.findViewById(R.id.login_code)).setText(Backend.servers.verify.latest("13912345002").code);
        View verify = reset.findViewById(R.id.login_loginbutton);
        verify.performClick();
        assertTrue(AppTestSupport.settleUntil(20000, () -> verify.getVisibility() == View.GONE && passwordStep.isShown()));

        // the new password replaces the old one
        ((EditText) reset.findViewById(R.id.login_npassword)).setText("secret3");
        ((EditText) reset.findViewById(R.id.login_npassword1)).setText("secret3");
        reset.findViewById(R.id.login_submit).performClick();
        assertTrue(AppTestSupport.settleUntil(20000, () -> "0".equals(UserRequest.loginUser(app, "13912345002", "secret3").get("status"))));
        assertFalse("0".equals(UserRequest.loginUser(app, "13912345002", "secret2").get("status")));
        // and the number signs in to the messaging server
        assertTrue(AppTestSupport.settleUntil(40000, () -> AppTestSupport.loggedIn("+8613912345002@jallatec.m800-api.com")));
    }
}
