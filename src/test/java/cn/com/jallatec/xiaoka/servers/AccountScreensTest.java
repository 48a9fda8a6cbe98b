/*
 * Drives real screens under Robolectric against the replacement servers, then checks through
 * UserRequest what the backend kept. The servers start once per class, and
 * ReplacementServers.cleanUp runs after each test. One test fills in the register screen and
 * confirms the new account can log in. The other signs a user in, picks a car through the profile
 * screen's model picker, then reopens the profile to see the city and car read back.
 */
package cn.com.jallatec.xiaoka.servers;

import static cn.com.jallatec.xiaoka.servers.ReplacementServers.open;
import static cn.com.jallatec.xiaoka.servers.ReplacementServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.my.MyInfoActivity;
import cn.com.jallatec.xiaoka.communicate.view.RegisterActivity;
import cn.com.jallatec.xiaoka.util.UserRequest;
import cn.com.jallatec.xiaoka.view.MyChooseCarModelActivity;

/** The account the register screen creates, and the car its profile editor picks, on the replacement backend. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountScreensTest {

    @BeforeClass
    public static void startServers() throws Exception {
        ReplacementServers.start();
    }

    @After
    public void cleanUp() {
        ReplacementServers.cleanUp();
    }

    @AfterClass
    public static void stopServers() {
        ReplacementServers.stop();
    }

    /**
     * The password step creates the backend account; the messaging server's sign-up that follows
     * (and the SMS code check before the step) are left to the messaging tests.
     */
    @Test
    public void thePasswordStepCreatesTheAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted on the shadow application before the screen opens, so the get-code click finds
        // the SMS permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        RegisterActivity register = open(RegisterActivity.class, null);
        ((EditText) register.findViewById(R.id.regist_phone_number)).setText("13912340001");
        Button getCode = register.findViewById(R.id.regist_getcode);
        getCode.performClick();
        // The test takes the button turning disabled as the sign that the code request has
        // started, and types the password only after it.
        waitFor(() -> !getCode.isEnabled());

        ((EditText) register.findViewById(R.id.regist_pwd)).setText("secret1");
        register.findViewById(R.id.regist_submit).performClick();
        // The alert dialog marks the end of the password step. Only then is the account checked by
        // logging in with the same number and password.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("0", UserRequest.loginUser(app, "13912340001", "secret1").get("status"));
    }

    @Test
    public void theCarPickedFromTheProfileIsKeptByTheBackendAndShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReplacementServers.signIn(app, "13912340002");
        // Stored through the request API rather than the screen, so the reopened profile has a
        // city to show.
        UserRequest.uploadUserCity(app, "44", "4403");
        MyInfoActivity info = open(MyInfoActivity.class, null);
        info.findViewById(R.id.autochexing).performClick();
        // The picker is opened with the exact intent the profile screen started, taken from its
        // shadow.
        MyChooseCarModelActivity picker = open(MyChooseCarModelActivity.class, shadowOf(info).getNextStartedActivity());
        ListView brands = picker.findViewById(R.id.rv_carModel);
        waitFor(() -> brands.getAdapter() != null);
        assertEquals(3, brands.getAdapter().getCount());
        // Index 1 in each list picks the second brand and then that brand's second model. The
        // result extra joins the two names with three spaces.
        shadowOf(brands).performItemClick(1);
        shadowOf((ListView) picker.findViewById(R.id.right_listview)).performItemClick(1);
        waitFor(picker::isFinishing);
        assertEquals("示例品牌B   B2 旅行车", shadowOf(picker).getResultIntent().getStringExtra("CAR_MODEL"));

        // A fresh profile screen is opened instead of reusing the first, so the city and car it
        // shows must come from the backend, not from the picker's result.
        MyInfoActivity again = open(MyInfoActivity.class, null);
        TextView city = again.findViewById(R.id.tv_chengshi);
        // The texts load asynchronously, so waiting for the province prefix keeps the assertions
        // from reading the text shown before the load.
        waitFor(() -> city.getText().toString().startsWith("广东"));
        assertEquals("广东   深圳", city.getText().toString());
        assertEquals("示例品牌B   B2 旅行车", ((TextView) again.findViewById(R.id.tv_chexing)).getText().toString());
    }
}
