/*
 * Drives UserRequest's account calls against the replacement servers, which start once before this
 * class's tests and stop after them. Each test reads the "status" entry of the returned map, and
 * its meaning depends on the call. For isRegistered "1" means the number is taken. For
 * checkAppVersion "1" means a newer version is offered. For the other calls "0" is success and "1"
 * is refusal. Profile edits follow logIn, which stores the login's mark first, so the profile test
 * logs in before it uploads anything.
 */
package cn.com.jallatec.xiaoka.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.domain.UserInfoDetails;
import cn.com.jallatec.xiaoka.util.UserRequest;

/** Account jobs through util.UserRequest against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountRequestsTest {

    /**
     * Only registerLogInAndEditTheProfile uses this number, and the other tests each use their
     * own. Its first check, which expects the number to be unregistered, therefore does not depend
     * on the order the tests run in.
     */
    private static final String PHONE = "13912345678";
    private Context context;

    @BeforeClass
    public static void startServers() throws Exception {
        ReplacementServers.start();
    }

    @AfterClass
    public static void stopServers() {
        ReplacementServers.stop();
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Robolectric builds a fresh application for every test, so the config singleton is
        // pointed at the current one each time.
        AppConfig.getInstance().setContext(context);
    }

    /** As LoginUtil.recordLoginSuccess keeps it: JallatecSign sends it as MARK. */
    private String logIn(String password) {
        Map<String, String> login = UserRequest.loginUser(context, PHONE, password);
        // commit writes synchronously, so the next request already sees the mark. A failed login
        // also overwrites it with whatever its map holds under "mark".
        context.getSharedPreferences("login_config", 0).edit().putString("mark", login.get("mark")).commit();
        return login.get("status");
    }

    @Test
    public void registerLogInAndEditTheProfile() {
        assertEquals("0", UserRequest.isRegistered(context, PHONE).get("status"));
        assertEquals("0", UserRequest.registerUser(context, PHONE, "secret1", "139****5678").get("status"));
        assertEquals("1", UserRequest.isRegistered(context, PHONE).get("status"));
        // A second registration of the same number is refused, whatever password it carries.
        assertEquals("1", UserRequest.registerUser(context, PHONE, "other", "139****5678").get("status"));
        assertEquals("1", logIn("wrong"));
        // After only a failed login, no user info is available.
        assertNull(UserRequest.getUserInfo());

        assertEquals("0", logIn("secret1"));
        // Province "44" and city "4403" come back below as 广东 and 深圳. Brand 2 with model 202 comes
        // back as 示例品牌B and B2 旅行车.
        assertEquals("0", UserRequest.uploadUserCity(context, "44", "4403").get("status"));
        assertEquals("0", UserRequest.uploadUserCar(context, 2, 202).get("status"));
        assertEquals("0", UserRequest.uploadUserName(context, "小王").get("status"));
        UserInfoDetails info = UserRequest.getUserInfo();
        assertEquals(PHONE, info.getACCOUNT());
        assertEquals("小王", info.getUSERNAME());
        assertEquals("广东", info.getPROVINENAME());
        assertEquals("深圳", info.getCITYNAME());
        assertEquals("示例品牌B", info.getBRANDNAME());
        assertEquals("B2 旅行车", info.getMODELNAME());
    }

    @Test
    public void changedPasswordReplacesTheOldOne() {
        UserRequest.registerUser(context, "13700000001", "first", "137****0001");
        assertEquals("0", UserRequest.changePassword(context, "13700000001", "second").get("status"));
        assertEquals("1", UserRequest.loginUser(context, "13700000001", "first").get("status"));
        assertEquals("0", UserRequest.loginUser(context, "13700000001", "second").get("status"));
        // Changing the password of a number that was never registered is refused.
        assertEquals("1", UserRequest.changePassword(context, "13700000002", "x").get("status"));
    }

    @Test
    public void versionCheckOffersOnlyANewerVersion() throws Exception {
        // Versions compare part by part as numbers. As plain strings "1.0.9" would sort after
        // "1.0.15", yet here it counts as older and is offered 1.0.15.
        Map<String, Object> older = UserRequest.checkAppVersion("1.0.9", "1");
        assertEquals("1", older.get("status"));
        assertEquals("1.0.15", ((JSONObject) older.get("data")).getString("version"));
        assertEquals("0", UserRequest.checkAppVersion("1.0.15", "1").get("status"));
    }

    @Test
    public void feedbackIsKept() {
        assertEquals("0", UserRequest.uploadUserComplaint(context, "导航声音太小").get("status"));
        // Feedback made only of whitespace is refused.
        assertEquals("1", UserRequest.uploadUserComplaint(context, " ").get("status"));
    }
}
