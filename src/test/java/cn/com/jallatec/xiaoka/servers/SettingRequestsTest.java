package cn.com.jallatec.xiaoka.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.SystemClock;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import cn.com.jallatec.xiaoka.domain.SettingBean;
import cn.com.jallatec.xiaoka.map.search.QuickAddressSync;
import cn.com.jallatec.xiaoka.util.SettingRequest;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.UserRequest;

/** Settings and quick addresses kept by the replacement backend and synced back into the app. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingRequestsTest {

    @BeforeClass
    public static void startServers() throws Exception {
        ReplacementServers.start();
    }

    @AfterClass
    public static void stopServers() {
        ReplacementServers.stop();
    }

    @Test
    public void settingsAndQuickAddressesComeBackFromTheServer() {
        Context context = RuntimeEnvironment.getApplication();
        UserRequest.registerUser(context, "13400000001", "pw", "134****0001");
        String mark = UserRequest.loginUser(context, "13400000001", "pw").get("mark");
        context.getSharedPreferences("login_config", 0).edit().putString("mark", mark).commit();

        assertEquals("0", SettingRequest.setUserSetting("voiceBroadcast", true).get("status"));
        List<SettingBean> settings = SettingRequest.getUserSetting(null);
        assertEquals("voiceBroadcast", settings.get(0).settingName);
        assertEquals("true", settings.get(0).settingValue);

        assertEquals("0", SettingRequest.setQuickAddress("家", "示例小区", "30.2741", "120.1551"));
        assertNull(SettingRequest.setQuickAddress("学校", "示例学校", "30.2", "120.1"));
        QuickAddressSync.syncQuickAddress();
        long until = System.currentTimeMillis() + 10000;
        while (SpHelper.getString2(context, "quick_address", "homeAddr") == null && System.currentTimeMillis() < until) {
            SystemClock.sleep(20);
        }
        assertEquals("示例小区", SpHelper.getString2(context, "quick_address", "homeAddr"));
        assertEquals("30.2741", SpHelper.getString2(context, "quick_address", "gohomelatitude"));
    }
}
