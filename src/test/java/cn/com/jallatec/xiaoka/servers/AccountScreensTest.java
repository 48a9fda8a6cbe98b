package cn.com.jallatec.xiaoka.servers;

import static cn.com.jallatec.xiaoka.servers.ReplacementServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.my.MyInfoActivity;
import cn.com.jallatec.xiaoka.communicate.view.MLoginActivity;
import cn.com.jallatec.xiaoka.communicate.view.RegisterActivity;
import cn.com.jallatec.xiaoka.set.ComplaintsActivity;
import cn.com.jallatec.xiaoka.util.LoginUtil;
import cn.com.jallatec.xiaoka.util.UserRequest;

/**
 * Register, log in, the profile and feedback through their screens against the replacement
 * backend. The messaging server's sign-up (and the SMS code check between the register screen's
 * two steps) belong to the messaging issue: here they fail, and the screens show that failure.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountScreensTest {
    private static final String PHONE = "13912340001";

    @BeforeClass
    public static void startServers() throws Exception {
        ReplacementServers.start();
    }

    @After
    public void signOut() {
        ReplacementServers.signOut();
    }

    @AfterClass
    public static void stopServers() {
        ReplacementServers.stop();
    }

    @Test
    public void registerThenLogIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.regist_phone_number)).setText(PHONE);
        Button getCode = register.findViewById(R.id.regist_getcode);
        getCode.performClick();
        waitFor(() -> "60s".equals(getCode.getText().toString()));
        assertFalse(getCode.isEnabled());

        // the password step's button, as the verified code would show it
        ((EditText) register.findViewById(R.id.regist_pwd)).setText("secret1");
        register.findViewById(R.id.regist_submit).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("1", UserRequest.isRegistered(app, PHONE).get("status"));

        MLoginActivity login = Robolectric.buildActivity(MLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_phone)).setText(PHONE);
        ((EditText) login.findViewById(R.id.login_password)).setText("wrong1");
        login.findViewById(R.id.login_loginbutton).performClick();
        waitFor(() -> "0".equals(app.getSharedPreferences("login_config", 0).getString("login_status", null)));
        assertFalse(LoginUtil.isLoginIdValid(app, PHONE));

        ((EditText) login.findViewById(R.id.login_password)).setText("secret1");
        login.findViewById(R.id.login_loginbutton).performClick();
        waitFor(() -> "网络无连接".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(true, LoginUtil.isLoginIdValid(app, PHONE));
        assertEquals("网络无连接", ShadowToast.getTextOfLatestToast());
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void theProfileShowsTheCityAndCarTheBackendKeeps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReplacementServers.signIn(app, "13912340002");
        UserRequest.uploadUserCity(app, "44", "4403");
        UserRequest.uploadUserCar(app, 2, 202);
        MyInfoActivity info = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
        TextView city = info.findViewById(R.id.tv_chengshi);
        waitFor(() -> text(city).startsWith("广东"));
        assertEquals("广东   深圳", text(city));
        assertEquals("示例品牌B   B2 旅行车", text((TextView) info.findViewById(R.id.tv_chexing)));
    }

    @Test
    public void feedbackIsSent() throws Exception {
        ComplaintsActivity complaints = Robolectric.buildActivity(ComplaintsActivity.class).setup().get();
        ((EditText) complaints.findViewById(R.id.et_complaints)).setText("导航声音太小");
        complaints.findViewById(R.id.btn_tj).performClick();
        ViewGroup messages = complaints.findViewById(R.id.message_layout);
        waitFor(() -> messages.getChildCount() > 0);
        assertEquals("提交成功!", text((TextView) messages.getChildAt(0)));
    }
}
