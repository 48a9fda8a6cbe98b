package cn.com.jallatec.xiaoka.music;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.service.AudioPlayService;
import cn.com.jallatec.xiaoka.music.utils.ServerReqMusic;
import cn.com.jallatec.xiaoka.music.view.MusicRadioActivity;
import cn.com.jallatec.xiaoka.music.view.PlaySearchActivity;
import cn.com.jallatec.xiaoka.music.view.RadarSearchActivity;
import cn.com.jallatec.xiaoka.util.ServerRequests;
import cn.com.jallatec.xiaoka.util.UserRequest;

import static cn.com.jallatec.xiaoka.music.MusicTest.app;
import static cn.com.jallatec.xiaoka.music.MusicTest.audio;
import static cn.com.jallatec.xiaoka.music.MusicTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The music radar: it finds the nearest listener and plays what they listened to. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RadarTest {

    @BeforeClass
    public static void startServers() throws Exception {
        MusicTest.startServers();
        // the car is here (latitude,longitude); the other listener is a hundred metres away
        System.setProperty("amap.location", "22.5410,113.9450");
    }

    @AfterClass
    public static void stopServers() {
        System.clearProperty("amap.location");
        MusicTest.stopServers();
    }

    private static void signIn(Context context, String phone) {
        UserRequest.registerUser(context, phone, "pw", phone.substring(0, 3) + "****" + phone.substring(7));
        String mark = UserRequest.loginUser(context, phone, "pw").get("mark");
        context.getSharedPreferences("login_config", 0).edit().putString("mark", mark).commit();
    }

    @After
    public void closeScreens() {
        MusicTest.closeScreens();
    }

    @Test
    public void radarPlaysTheNearestListenersSongs() throws Exception {
        final AudioPlayService service = MusicTest.service();
        signIn(app(), "13500000021");
        ServerReqMusic.uploadPlayHistory(audio("r1", "邻居听的歌"));
        ServerRequests.uploadLocation("113.9440", "22.5400", "深圳", "深圳市南山区");
        signIn(app(), "13500000022");

        Intent tab = new Intent(app(), MusicRadioActivity.class).putExtra("START_TAB_NUB", 1);
        MusicRadioActivity hub = MusicTest.open(MusicRadioActivity.class, tab);
        ViewPager pager = hub.findViewById(R.id.message_viewpager);
        View radarPage = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView();
        radarPage.findViewById(R.id.rl_start_search).performClick();
        MusicTest.confirm();
        Intent radar = shadowOf(hub).getNextStartedActivity();
        assertEquals(RadarSearchActivity.class.getName(), radar.getComponent().getClassName());

        RadarSearchActivity search = MusicTest.open(RadarSearchActivity.class, radar);
        await(() -> service.isPlaying() && service.getPlayType() == PlayerConstant.PlayType.RADAR
                && MusicTest.current(service, "r1"));
        assertEquals(PlaySearchActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }
}
