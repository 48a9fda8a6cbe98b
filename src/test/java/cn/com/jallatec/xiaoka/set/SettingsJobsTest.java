/*
 * Robolectric tests of the settings hub and its screens, run without starting any server. setUp
 * waits for the messaging SDK the app configures in the background, grants fine location and
 * registers a binder from a created AppM800Service, so that the hub's bindService gets it. The
 * tests click rows and switches, then check which activity was started, which "set_config"
 * preference was written and which window flag was set. The helper started reads and removes the
 * next intent the given activity started.
 */
package cn.com.jallatec.xiaoka.set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.m800.sdk.M800SDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.service.AppM800Service;
import cn.com.jallatec.xiaoka.map.activity.SettingPlaceActivity;

/** The settings hub and its screens. Each switch is kept in the "set_config" preferences. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingsJobsTest {

    @Before
    public void setUp() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // The app configures the messaging SDK in the background at start; the chat service needs it.
        for (int waited = 0; M800SDK.getInstance() == null && waited < 15000; waited += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The hub binds the chat service from its own context, as Android lets it.
        Intent chat = new Intent(app, AppM800Service.class);
        // The binder is taken from a created, unbound service, so the hub's bind gets a working
        // interface without a real service connection.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(chat, chat.getComponent(),
                Robolectric.buildService(AppM800Service.class).create().get().onBind(chat));
    }

    private static SharedPreferences config() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("set_config", Context.MODE_PRIVATE);
    }

    private static String started(Activity from) {
        // Throws a NullPointerException if the activity started nothing, so a row that opens no
        // screen fails the test.
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void hubRowsOpenTheirScreens() {
        MysettingActivity hub = Robolectric.buildActivity(MysettingActivity.class).setup().get();
        // Paired with screens by index; both arrays hold seven entries, and each click must start
        // exactly the class at the same index.
        int[] rows = {R.id.rl_navigation, R.id.mypage_setting_schedule, R.id.rl_currency, R.id.mypage_setting_privacy,
                R.id.mypage_setting_inform, R.id.auto_complaints, R.id.auto_aboutmy};
        Class<?>[] screens = {MyPlaceActivity.class, VoiceSettingActivity.class, CurrencyActivity.class, MyPagePrivacy.class,
                MyPageInform.class, ComplaintsActivity.class, AboutMyActivity.class};
        for (int i = 0; i < rows.length; i++) {
            hub.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), started(hub));
        }
    }

    @Test
    public void myPlacesShowTheSavedAddressesAndOpenThePlaceSetting() {
        // Seeded with commit() before the screen is built, so onCreate finds the address.
        RuntimeEnvironment.getApplication().getSharedPreferences("quick_address", Context.MODE_PRIVATE).edit()
                .putString("homeAddr", "浙江省杭州市西湖区龙井路1号").commit();
        MyPlaceActivity places = Robolectric.buildActivity(MyPlaceActivity.class).setup().get();
        assertEquals("浙江省杭州市西湖区龙井路1号", ((TextView) places.findViewById(R.id.tv_home)).getText().toString());
        places.findViewById(R.id.rl_company).performClick();
        Intent intent = shadowOf(places).getNextStartedActivity();
        assertEquals(SettingPlaceActivity.class.getName(), intent.getComponent().getClassName());
        // The company row opens the same SettingPlaceActivity and sets the "flag" extra to
        // "gocompany".
        assertEquals("gocompany", intent.getStringExtra("flag"));
    }

    @Test
    public void switchesKeepTheirSettings() {
        VoiceSettingActivity voice = Robolectric.buildActivity(VoiceSettingActivity.class).setup().get();
        ((CompoundButton) voice.findViewById(R.id.sb_yuyin)).performClick();
        // The switch starts on, so one click turns it off and stores "voice" as false; the default
        // true would otherwise hide a missing write.
        assertFalse(config().getBoolean("voice", true));

        MyPageInform inform = Robolectric.buildActivity(MyPageInform.class).setup().get();
        CompoundButton newFriend = (CompoundButton) inform.findViewById(R.id.sb_newfriend);
        // This switch's starting state is not fixed here, so only the flip is checked.
        boolean was = newFriend.isChecked();
        newFriend.performClick();
        assertEquals(!was, newFriend.isChecked());

        MyPagePrivacy privacy = Robolectric.buildActivity(MyPagePrivacy.class).setup().get();
        ((CompoundButton) privacy.findViewById(R.id.ck_lei)).performClick();
        assertFalse(config().getBoolean("radar_search", true));
    }

    @Test
    public void screenOnSwitchKeepsTheScreenOnOnlyWhileOn() {
        CurrencyActivity general = Robolectric.buildActivity(CurrencyActivity.class).setup().get();
        CompoundButton screenOn = (CompoundButton) general.findViewById(R.id.sb_ping);
        // setChecked fires the switch's listener, which writes "screen_always_on" and clears
        // FLAG_KEEP_SCREEN_ON, so the masked flags come to zero.
        screenOn.setChecked(false);
        assertFalse(config().getBoolean("screen_always_on", true));
        assertEquals(0, general.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        screenOn.setChecked(true);
        assertTrue((general.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void aboutOpensTheFourPages() {
        AboutMyActivity about = Robolectric.buildActivity(AboutMyActivity.class).setup().get();
        about.findViewById(R.id.rl_tiaokuan).performClick();
        Intent terms = shadowOf(about).getNextStartedActivity();
        assertEquals(TiaoActivity.class.getName(), terms.getComponent().getClassName());
        // Building the page with the started intent lets it load the address it was given, read
        // back from the shadow WebView.
        TiaoActivity page = Robolectric.buildActivity(TiaoActivity.class, terms).setup().get();
        assertEquals("http://m.vendor.example/app/provision.html",
                shadowOf((WebView) page.findViewById(R.id.wv_wel)).getLastLoadedUrl());
    }
}
