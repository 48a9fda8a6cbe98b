/*
 * Robolectric tests of the music radar against local servers started once for the class. Listeners
 * are registered and signed in with UserRequest, then upload a play history and a location. The
 * car's own position comes from the amap.location system property, which is set before each test
 * and cleared after the class. radar() goes from the music hub's radar tab through
 * RadarSearchActivity and waits until the service plays the expected song as a RADAR list. It
 * returns the intent for the player it starts. The second test also signs into messaging through
 * ProfileAndFriendSearchTest; the loggedIn flag makes @After undo that only when it happened.
 */
package cn.com.jallatec.xiaoka.music;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.m800.sdk.contact.IM800UserProfile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.chatui.AppTestSupport;
import cn.com.jallatec.xiaoka.chatui.ProfileAndFriendSearchTest;
import cn.com.jallatec.xiaoka.communicate.constant.M800Keys;
import cn.com.jallatec.xiaoka.communicate.contact.PersonalActivity;
import cn.com.jallatec.xiaoka.communicate.my.MyCenterActivity;
import cn.com.jallatec.xiaoka.communicate.my.MyRadarActivity;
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
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The music radar: it finds the nearest listener and plays what they listened to; a listener with a
 * messaging account opens their profile from the player and the radar records.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RadarTest {

    @BeforeClass
    public static void startServers() throws Exception {
        MusicTest.startServers();
    }

    /** The car is here (latitude,longitude), a hundred metres from the first test's listener; the class's servers keep each test's listeners, so the other test's car is elsewhere. */
    @Before
    public void carIsInShenzhen() {
        System.setProperty("amap.location", "22.5410,113.9450");
    }

    @AfterClass
    public static void stopServers() {
        // Cleared so that later test classes do not inherit this location.
        System.clearProperty("amap.location");
        MusicTest.stopServers();
    }

    private static void signIn(Context context, String phone) {
        // The nickname masks the number: its first three characters, "****", then the characters
        // from index 7 on; "13500000021" becomes "135****0021".
        UserRequest.registerUser(context, phone, "pw", phone.substring(0, 3) + "****" + phone.substring(7));
        String mark = UserRequest.loginUser(context, phone, "pw").get("mark");
        // commit() writes the mark synchronously, so requests made right after signing in see this
        // user.
        context.getSharedPreferences("login_config", 0).edit().putString("mark", mark).commit();
    }

    /**
     * Used to log into messaging and to clean up afterwards.
     */
    private final ProfileAndFriendSearchTest login = new ProfileAndFriendSearchTest();
    private boolean loggedIn;

    @After
    public void closeScreens() throws Exception {
        MusicTest.closeScreens();
        if (loggedIn) {
            login.cleanUp();
        }
    }

    /** The radar from the music hub's radar page: the player it opens once the nearest listener's song plays. */
    private static Intent radar(AudioPlayService service, String aid) throws Exception {
        // "START_TAB_NUB" of 1 opens the hub on the radar page, the pager's item 1 read below.
        Intent tab = new Intent(app(), MusicRadioActivity.class).putExtra("START_TAB_NUB", 1);
        MusicRadioActivity hub = MusicTest.open(MusicRadioActivity.class, tab);
        ViewPager pager = hub.findViewById(R.id.message_viewpager);
        View radarPage = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView();
        radarPage.findViewById(R.id.rl_start_search).performClick();
        // Accepts the prompt raised before the radar search starts.
        MusicTest.confirm();
        Intent radar = shadowOf(hub).getNextStartedActivity();
        assertEquals(RadarSearchActivity.class.getName(), radar.getComponent().getClassName());

        RadarSearchActivity search = MusicTest.open(RadarSearchActivity.class, radar);
        // The song must be the listener's aid and the list must be typed RADAR, not just any
        // playback.
        await(() -> service.isPlaying() && service.getPlayType() == PlayerConstant.PlayType.RADAR
                && MusicTest.current(service, aid));
        // The radar screen then starts the general player; the caller opens it from this intent.
        Intent player = shadowOf(search).getNextStartedActivity();
        assertEquals(PlaySearchActivity.class.getName(), player.getComponent().getClassName());
        return player;
    }

    /** The name on the profile the screen opened. */
    private static String profileOpened(android.app.Activity from) throws Exception {
        // A one-element array lets the lambda store the intent, since a captured local has to be
        // effectively final.
        Intent[] opened = new Intent[1];
        await(() -> (opened[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(PersonalActivity.class.getName(), opened[0].getComponent().getClassName());
        // The profile travels as a serializable extra under USER_PROFILE_KEY.
        return ((IM800UserProfile) opened[0].getSerializableExtra(M800Keys.USER_PROFILE_KEY)).getName();
    }

    @Test
    public void radarPlaysTheNearestListenersSongs() throws Exception {
        final AudioPlayService service = MusicTest.service();
        signIn(app(), "13500000021");
        ServerReqMusic.uploadPlayHistory(audio("r1", "邻居听的歌"));
        // uploadLocation takes longitude first and latitude second, the reverse of the
        // amap.location property.
        ServerRequests.uploadLocation("113.9440", "22.5400", "深圳", "深圳市南山区");
        // The searcher signs in last, so the radar search runs as this second user.
        signIn(app(), "13500000022");
        radar(service, "r1");
    }

    @Test
    public void loggedInANeighbourWithAMessagingAccountOpensFromThePlayerAndTheRadarRecords() throws Exception {
        final AudioPlayService service = MusicTest.service();
        // Overrides the @Before location for this test only; the next test's @Before sets it back.
        System.setProperty("amap.location", "23.1310,113.2610");
        // a listener far off without a messaging account, and 李雷 nearby with one
        signIn(app(), "13912340003");
        // The far listener sits at 23.1000,113.2000, well away from the car.
        ServerRequests.uploadLocation("113.2000", "23.1000", "广州", "广州市天河区");
        signIn(app(), "13912340002");
        ServerReqMusic.uploadPlayHistory(audio("r2", "李雷听的歌"));
        // The nearby listener sits at 23.1300,113.2600, next to the car at 23.1310,113.2610.
        ServerRequests.uploadLocation("113.2600", "23.1300", "广州", "广州市天河区");
        // Gives the nearby listener's number a messaging account under that name.
        AppTestSupport.signedUpElsewhere("13912340002", "李雷");
        loggedIn = true;
        login.logIn();
        // Drops the activities started while logging in, so later reads see only what the test
        // itself causes.
        shadowOf(app()).clearNextStartedActivities();
        ServerRequests.searchRadar("113.2000", "23.1000", 5);

        PlaySearchActivity player = MusicTest.open(PlaySearchActivity.class, radar(service, "r2"));
        player.findViewById(R.id.img_play_list).performClick();
        View avatar = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.user_avatar);
        // The avatar gets its click listener only after the listener's account is found, so the
        // test waits for it.
        await(avatar::hasOnClickListeners);
        avatar.performClick();
        assertEquals("李雷", profileOpened(player));

        MyCenterActivity centre = MusicTest.open(MyCenterActivity.class);
        centre.findViewById(R.id.rl_leida).performClick();
        MyRadarActivity records = MusicTest.open(MyRadarActivity.class, shadowOf(centre).getNextStartedActivity());
        ListView list = records.findViewById(R.id.lv_radar);
        // Four entries, counting the list's header.
        await(() -> list.getAdapter().getCount() == 4);
        // newest first, after the list's header: 李雷, then the listener without an account, whose row opens nothing
        list.performItemClick(null, 2, 2);
        list.performItemClick(null, 1, 1);
        assertEquals("李雷", profileOpened(records));
        // Nothing more was started, so the first click opened nothing.
        assertNull(shadowOf(records).getNextStartedActivity());
    }
}
