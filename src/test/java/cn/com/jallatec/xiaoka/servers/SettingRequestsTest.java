/*
 * Robolectric tests that write account settings and a quick address to the backend through
 * SettingRequest, then run the app's own sync and check what lands in shared preferences and on
 * the screens. The servers start once for the class, and ReplacementServers.cleanUp closes opened
 * screens and clears the sign-in after each test. One test drives the start's runSyncTasks; the
 * other calls UserSettingUtil.syncSettingsWithServer directly to check that defaults do not
 * overwrite a value already on the server.
 */
package cn.com.jallatec.xiaoka.servers;

import static cn.com.jallatec.xiaoka.servers.ReplacementServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.set.MyPlaceActivity;
import cn.com.jallatec.xiaoka.set.VoiceSettingActivity;
import cn.com.jallatec.xiaoka.util.SettingRequest;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.UserSettingUtil;

/** The account's settings and quick addresses, kept by the backend, come back with the start's sync. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingRequestsTest {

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

    @Test
    public void theStartsSyncShowsTheAccountsSettingsAndPlaces() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ReplacementServers.signIn(context, "13400000001");
        // Voice broadcast is switched off on the server only, so a false switch on screen can only
        // have come from the sync.
        assertEquals("0", SettingRequest.setUserSetting("voiceBroadcast", false).get("status"));
        // setQuickAddress is compared to "0" as it stands, not through a map's "status".
        assertEquals("0", SettingRequest.setQuickAddress("家", "示例小区", "30.2741", "120.1551"));

        BaseApplication.getInstance().runSyncTasks();
        // The sync runs in the background; waitFor idles until "homeAddr" appears in the
        // "quick_address" preferences.
        waitFor(() -> SpHelper.getString2(context, "quick_address", "homeAddr") != null);
        assertEquals("30.2741", SpHelper.getString2(context, "quick_address", "gohomelatitude"));
        // Both screens are read after the sync, so they show what it stored in preferences.
        MyPlaceActivity places = ReplacementServers.open(MyPlaceActivity.class, null);
        assertEquals("示例小区", ((TextView) places.findViewById(R.id.tv_home)).getText().toString());
        VoiceSettingActivity voice = ReplacementServers.open(VoiceSettingActivity.class, null);
        assertFalse(((CompoundButton) voice.findViewById(R.id.sb_yuyin)).isChecked());
    }

    /** The first start's defaults fill only the settings the server does not hold. */
    @Test
    public void theFirstStartsDefaultsKeepTheServersSettings() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ReplacementServers.signIn(context, "13400000002");
        assertEquals("0", SettingRequest.setUserSetting("voiceBroadcast", false).get("status"));

        UserSettingUtil.syncSettingsWithServer();
        // Waits until "phone_search" exists; the default of false passed below then cannot hide a
        // missing key.
        waitFor(() -> context.getSharedPreferences("set_config", Context.MODE_PRIVATE).contains("phone_search"));
        assertTrue(SpHelper.getBoolean2(context, "set_config", "phone_search", false));
        // The fallback true means a false here comes from the server's value, which the
        // first-start defaults left in place.
        assertFalse(SpHelper.getBoolean2(context, "set_config", "voice", true));
    }
}
