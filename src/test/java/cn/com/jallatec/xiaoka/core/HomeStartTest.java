/*
 * Starts the app the way the launcher does: SplashActivity runs, and the intent it starts must
 * name HomeActivity, which is then built from that same intent. The first test checks the visible
 * tiles, the voice button and the drawer opening from the menu button, plus the default settings
 * the first start writes. The second test checks where each tile leads and that a left swipe opens
 * music.
 */
package cn.com.jallatec.xiaoka.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.jallatec.xiaoka.HomeActivity;
import cn.com.jallatec.xiaoka.HomeWifiActivity;
import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.view.CommunicationActivity;
import cn.com.jallatec.xiaoka.map.activity.PlaceChooseActivity;
import cn.com.jallatec.xiaoka.music.view.MusicRadioActivity;
import cn.com.jallatec.xiaoka.view.SplashActivity;

/** The app's start: the launcher opens the home screen with its tiles, voice button and drawer. */
@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity starts, so the start does not stop to request location or
        // microphone access.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
    }

    private HomeActivity startFromLauncher() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // Building from the splash's own intent passes along any extras the splash set.
        return Robolectric.buildActivity(HomeActivity.class, next).setup().get();
    }

    @Test
    public void launcherShowsTheHomeTilesTheVoiceButtonAndTheDrawer() {
        HomeActivity home = startFromLauncher();
        for (int id : new int[] {R.id.ll_home_music, R.id.ll_home_map, R.id.ll_home_call, R.id.ll_home_wifi, R.id.iv_xiaoka}) {
            assertTrue(home.findViewById(id).isShown());
        }
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.base_main_draw_layout);
        View menu = home.findViewById(R.id.ll_leftMenu);
        assertFalse(drawer.isDrawerVisible(menu));
        home.findViewById(R.id.menuButton).performClick();
        // Robolectric draws no frames: step the drawer's slide as drawing would
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(menu));
        assertTrue(home.findViewById(R.id.setting).isShown());
        // the first start wrote the default settings: speech on, wake-up off
        assertTrue(app.getSharedPreferences("set_config", 0).getBoolean("voice", false));
        assertFalse(app.getSharedPreferences("set_config", 0).getBoolean("speak_wake_up", true));
    }

    @Test
    public void eachTileAndALeftSwipeOpenTheirScreens() {
        HomeActivity home = startFromLauncher();
        // Clears the splash's start of HomeActivity, so each getNextStartedActivity below returns
        // the screen its tile opened.
        shadowOf(app).clearNextStartedActivities();
        int[] tiles = {R.id.ll_home_music, R.id.ll_home_map, R.id.ll_home_call, R.id.ll_home_wifi};
        Class<?>[] screens = {MusicRadioActivity.class, PlaceChooseActivity.class, CommunicationActivity.class, HomeWifiActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            // Tiles and screens are paired by index: music, map, call and wifi open their matching
            // activities in that order.
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // a left swipe that ends on a tile opens music only
        long t = SystemClock.uptimeMillis();
        // Down at (500, 300), move and up at (300, 310): 200 px to the left and 10 px down within
        // 100 ms.
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 300, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, 310, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 310, 0));
        assertEquals(MusicRadioActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Null here shows the swipe started one screen and nothing else.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
