/*
 * Drives LoginUtil and SDKUserSignUpManager directly against the Robolectric application. The
 * first test records a successful login, checks the stored account and connection state, records a
 * failure for the same account and then clears the record. The second test saves and reads back
 * the sign-up number, name and submitted flag. It then resets the manager's static fields so later
 * tests get a fresh instance.
 */
package cn.com.jallatec.xiaoka.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.util.LoginUtil;
import cn.com.jallatec.xiaoka.util.SDKUserSignUpManager;

/** The login record: kept on success, marked failed for the same account, cleared on logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginStateTest {

    @Test
    public void aLoginIsRecordedCheckedAgainstTheAccountAndCleared() {
        Application app = RuntimeEnvironment.getApplication();
        LoginUtil.recordLoginSuccess(app, "13912345678", "mark-1");
        // A recorded success also marks the network info as connected; the failure below sets it
        // back.
        assertTrue(AppConfig.getInstance().getNetworkInfo().isConnected());
        assertEquals("13912345678", LoginUtil.getLoginId());
        // A null account counts as valid while a success is recorded, and only the recorded number
        // matches; another number is rejected.
        assertTrue(LoginUtil.isLoginIdValid(app, null));
        assertTrue(LoginUtil.isLoginIdValid(app, "13912345678"));
        assertFalse(LoginUtil.isLoginIdValid(app, "13800000000"));
        // without a messaging-server account the app counts as logged out
        assertFalse(LoginUtil.isLoggedIn());

        LoginUtil.recordLoginFailure(app, "13912345678");
        // After a failure even the null check fails, so the record no longer counts for any
        // account.
        assertFalse(LoginUtil.isLoginIdValid(app, null));
        assertFalse(AppConfig.getInstance().getNetworkInfo().isConnected());

        LoginUtil.recordLoginSuccess(app, "13912345678", "mark-2");
        // Recording a success just before clearing shows that clearing removes a good record,
        // leaving the id null and the check false.
        LoginUtil.clearLoginRecord();
        assertNull(LoginUtil.getLoginId());
        assertFalse(LoginUtil.isLoginIdValid(app, null));
    }

    @Test
    public void theSignUpsLastNumberNameAndSubmittedStateAreKept() throws Exception {
        try {
            SDKUserSignUpManager manager = SDKUserSignUpManager.getInstance();
            manager.saveLastInputNumber("13912345678");
            manager.saveLastUsername("张三");
            manager.saveIsUsernameSubmitted(true);
            assertEquals("13912345678", manager.getLastInputNumber());
            assertEquals("张三", manager.getLastUsername());
            assertTrue(manager.getIsUsernameSubmitted());
        } finally {
            // Both fields are static, since Field.set is given null as the object: sInstance set
            // to null makes getInstance build a new manager, and the flag goes back to FALSE.
            for (String name : new String[]{"sInstance", "mIsUsernameSubmitted"}) {
                Field field = SDKUserSignUpManager.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, name.equals("sInstance") ? null : Boolean.FALSE);
            }
        }
    }
}
