/*
 * Drives the navigation screens: place search and details, route planning to a point or to an
 * address, the navigation screen's spoken start and arrival and its exit panel, a spoken command,
 * and setting home by tapping the map. Before each test the location and microphone permissions
 * are granted, amap.location is set to STATION, and six seconds of main-looper time let the
 * LocationService record a fix. After each test those properties are cleared and the navigation
 * instance is destroyed. Speech is checked through SpeechSynthesizer log lines, and screens
 * through started intents and toasts.
 */
package cn.com.jallatec.xiaoka.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;
import com.amap.api.navi.AMapNavi;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.iflytek.IflytekManager;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderActivity;
import cn.com.jallatec.xiaoka.map.activity.NaviActivity;
import cn.com.jallatec.xiaoka.map.activity.PlaceChooseActivity;
import cn.com.jallatec.xiaoka.map.activity.PlaceDetailsActivity;
import cn.com.jallatec.xiaoka.map.activity.RoutePlanActivity;
import cn.com.jallatec.xiaoka.map.activity.SettingPlaceActivity;
import cn.com.jallatec.xiaoka.map.service.LocationServiceProvider;

/**
 * The navigation jobs: choosing a place, its details, planning three routes with the countdown,
 * navigating to the end, and setting the home address. The position comes from the map
 * stand-in's setting (amap.location): Hangzhou railway station, picked up by the app's
 * LocationService.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NavigationJobsTest {

    /**
     * "latitude,longitude", the form amap.location is read in; the home-setting test expects this
     * latitude back, 30.2440 within 1e-4.
     */
    private static final String STATION = "30.2440,120.1823";
    /**
     * The end point for planned routes, and the latitude the route-planning intents are compared
     * with.
     */
    private static final LatLng EAST_STATION = new LatLng(30.2908, 120.2127);

    @Before
    public void locate() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO);
        System.setProperty("amap.location", STATION);
        idleFor(6);
        // Stops the test early if no fix was taken, before any screen reads the position.
        assertNotNull(LocationServiceProvider.getLocationService().getLastLocation());
    }

    @After
    public void forget() {
        System.clearProperty("amap.location");
        System.clearProperty("iflytek.heard");
        // Destroys the navigation instance that route planning and NaviActivity used in this test.
        AMapNavi.getInstance(RuntimeEnvironment.getApplication()).destroy();
    }

    /**
     * Runs only the tasks due now, while idleFor moves the looper clock forward, which countdowns
     * and delayed tasks need.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Opens route planning to a point: plantype 1 with a LatLng under poiItem. It gives the screen
     * window focus and runs due tasks before returning it.
     */
    private static RoutePlanActivity planTo(LatLng end) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RoutePlanActivity.class)
                .putExtra("plantype", 1).putExtra("poiItem", end);
        ActivityController<RoutePlanActivity> controller = Robolectric.buildActivity(RoutePlanActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        idle();
        return controller.get();
    }

    /**
     * True when any log message under the tag SpeechSynthesizer contains the text, matching a part
     * of a message as well as the whole.
     */
    public static boolean spoken(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SpeechSynthesizer")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aTipOpensThePlaceDetailsWhichOpenRoutePlanning() {
        PlaceChooseActivity choose = Robolectric.buildActivity(PlaceChooseActivity.class).setup().get();
        ((EditText) choose.findViewById(R.id.actv_search_address)).setText("杭州东站");
        idle();
        ListView list = (ListView) choose.findViewById(R.id.lv_search_data);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Row 0 is built straight from the adapter and clicked, without laying out the list.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("杭州东站", ((TextView) row.findViewById(R.id.tv_poi_name)).getText().toString());
        row.performClick();
        idle();

        Intent details = shadowOf(choose).getNextStartedActivity();
        assertEquals(PlaceDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen receives a PoiItem, but it passes a LatLng onward to route planning,
        // so the latitude is compared to 1e-6.
        assertEquals("杭州东站", ((PoiItem) details.getParcelableExtra("poiItem")).getTitle());

        PlaceDetailsActivity detailsScreen = Robolectric.buildActivity(PlaceDetailsActivity.class, details).setup().get();
        detailsScreen.findViewById(R.id.iv_navi).performClick();
        Intent route = shadowOf(detailsScreen).getNextStartedActivity();
        assertEquals(RoutePlanActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(EAST_STATION.latitude, ((LatLng) route.getParcelableExtra("poiItem")).latitude, 1e-6);
    }

    @Test
    public void placeDetailsOpenedWithoutAPlaceTakeThePlaceOfALaterIntent() {
        // Built with no extra; the place arrives only through newIntent, and the navigation button
        // must use it.
        ActivityController<PlaceDetailsActivity> controller = Robolectric.buildActivity(PlaceDetailsActivity.class).setup();
        PoiItem station = new PoiItem("B0FFEAST", new LatLonPoint(EAST_STATION.latitude, EAST_STATION.longitude), "杭州东站", "");
        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), PlaceDetailsActivity.class).putExtra("poiItem", station));
        PlaceDetailsActivity details = controller.get();
        details.findViewById(R.id.iv_navi).performClick();
        Intent route = shadowOf(details).getNextStartedActivity();
        assertEquals(RoutePlanActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(EAST_STATION.latitude, ((LatLng) route.getParcelableExtra("poiItem")).latitude, 1e-6);
    }

    @Test
    public void aSearchedPlaceIsKeptInTheHistoryShownOnTheEmptySearchBox() {
        PlaceChooseActivity choose = Robolectric.buildActivity(PlaceChooseActivity.class).setup().get();
        EditText box = (EditText) choose.findViewById(R.id.actv_search_address);
        box.setText("西湖");
        // The search action runs a full search, not tips; clicking its first result is what stores
        // the entry in the history.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        ListView list = (ListView) choose.findViewById(R.id.lv_search_data);
        list.getAdapter().getView(0, null, list).performClick();
        idle();

        PlaceChooseActivity again = Robolectric.buildActivity(PlaceChooseActivity.class).setup().get();
        // A new screen with a focused, empty box shows the history, which proves the entry
        // outlived the first screen.
        again.findViewById(R.id.actv_search_address).requestFocus();
        ListView history = (ListView) again.findViewById(R.id.lv_search_data);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals("西湖", ((TextView) history.getAdapter().getView(0, null, history).findViewById(R.id.tv_poi_name)).getText().toString());
    }

    @Test
    public void routePlanningByAddressResolvesItOrSaysItCannot() {
        // plantype 2 carries an address instead of a point, so the screen must resolve it before
        // planning.
        Intent byAddress = new Intent(RuntimeEnvironment.getApplication(), RoutePlanActivity.class)
                .putExtra("plantype", 2).putExtra("endAddress", "杭州东站");
        ActivityController<RoutePlanActivity> found = Robolectric.buildActivity(RoutePlanActivity.class, byAddress).setup();
        found.windowFocusChanged(true);
        idle();
        // A time ending in minutes shows that the address resolved and a route was planned.
        assertTrue(((TextView) found.get().findViewById(R.id.tv_time_short_time)).getText().toString().endsWith("分钟"));
        // The first screen is torn down before the unresolvable case, so only the second screen
        // runs while the clock moves.
        found.pause().stop().destroy();

        Intent unknown = new Intent(RuntimeEnvironment.getApplication(), RoutePlanActivity.class)
                .putExtra("plantype", 2).putExtra("endAddress", "无名之地");
        ActivityController<RoutePlanActivity> notFound = Robolectric.buildActivity(RoutePlanActivity.class, unknown).setup();
        notFound.windowFocusChanged(true);
        idle();
        // An unresolvable address gives the failure toast and an empty time, and even after 12 s
        // no navigation starts, so the countdown runs only when a route exists.
        assertEquals("地点解析失败", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) notFound.get().findViewById(R.id.tv_time_short_time)).getText().toString());
        idleFor(12);
        assertEquals(null, shadowOf(notFound.get()).getNextStartedActivity());
    }

    @Test
    public void routePlanningFillsThreeColumnsSelectsTheTimeRouteAndCountsDownToNavigation() {
        RoutePlanActivity plan = planTo(EAST_STATION);
        for (int id : new int[]{R.id.tv_time_short_time, R.id.tv_path_short_time, R.id.tv_no_speech_time}) {
            // Every column's time ends in minutes, which shows that all three routes were planned.
            assertTrue(((TextView) plan.findViewById(id)).getText().toString().endsWith("分钟"));
        }
        // The columns' routes are drawn third column, path-short, time-short; the time-short one
        // is the selected route, drawn opaque, the others see-through.
        List<Polyline> lines = ((MapView) plan.findViewById(R.id.mv_route_plan)).getMap().getPolylines();
        assertEquals(3, lines.size());
        // The lines are in drawing order, so index 2 is the time-short route: transparency 0 marks
        // it selected, and 0.7 marks the other two.
        assertEquals(0f, lines.get(2).getTransparency(), 0f);
        assertEquals(0.7f, lines.get(0).getTransparency(), 0f);
        assertEquals(0.7f, lines.get(1).getTransparency(), 0f);

        // Twelve seconds of looper time outlast the countdown, which opens navigation with
        // restart_navi and finishes the planning screen.
        idleFor(12);
        Intent navi = shadowOf(plan).getNextStartedActivity();
        assertEquals(NaviActivity.class.getName(), navi.getComponent().getClassName());
        assertTrue(navi.getBooleanExtra("restart_navi", false));
        assertTrue(plan.isFinishing());
    }

    @Test
    public void navigationSpeaksItsStartAndArrivalAndItsExitPanelLeadsBackToPlaceChoice() {
        // Speech is set up by the home screen the app opens first.
        IflytekManager.getInstance().init(RuntimeEnvironment.getApplication());
        idle();
        planTo(EAST_STATION);
        // Built with no intent extras after planTo, so it navigates the route planned there.
        NaviActivity navi = Robolectric.buildActivity(NaviActivity.class).setup().get();
        idle();
        assertTrue(spoken("开始导航"));

        // Moving the position onto the end point, then two seconds for the fix, is enough for
        // arrival to be spoken.
        System.setProperty("amap.location", EAST_STATION.latitude + "," + EAST_STATION.longitude);
        idleFor(2);
        assertTrue(spoken("到达目的地"));

        // Back shows the exit panel instead of leaving; confirming it finishes navigation and
        // opens place choice.
        navi.onBackPressed();
        assertEquals(View.VISIBLE, navi.findViewById(R.id.ll_exit_navi).getVisibility());
        navi.findViewById(R.id.tv_sure).performClick();
        assertTrue(navi.isFinishing());
        assertEquals(PlaceChooseActivity.class.getName(), shadowOf(navi).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saidExitOpensTheNavigationExitPanel() throws InterruptedException {
        IflytekManager.getInstance().init(RuntimeEnvironment.getApplication());
        planTo(EAST_STATION);
        ActivityController<NaviActivity> controller = Robolectric.buildActivity(NaviActivity.class).setup();
        NaviActivity navi = controller.get();
        // Set before the click so recognition returns this phrase.
        System.setProperty("iflytek.heard", "退出导航");
        // Cleared so the next started intent is the overlay's and not one left over from route
        // planning.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        navi.findViewById(R.id.img_speech_input).performClick();
        Intent overlay = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IflytekOrderActivity.class.getName(), overlay.getComponent().getClassName());
        // The navigation screen is paused as the overlay comes to the front.
        controller.pause();
        ActivityController<IflytekOrderActivity> voice = Robolectric.buildActivity(IflytekOrderActivity.class, overlay).setup();
        // The voice commands ignore results within 3 s of the start, on the wall clock.
        Thread.sleep(3100);
        // After the real 3.1 s wait, five seconds of looper time deliver the heard phrase, which
        // must open the exit panel.
        idleFor(5);
        assertEquals(View.VISIBLE, navi.findViewById(R.id.ll_exit_navi).getVisibility());
        voice.pause().stop().destroy();
    }

    @Test
    public void settingHomeKeepsTheTappedPlace() throws InterruptedException {
        SettingPlaceActivity setting = Robolectric.buildActivity(SettingPlaceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SettingPlaceActivity.class).putExtra("flag", "gohome")).setup().get();
        MapView map = (MapView) setting.findViewById(R.id.mv_place_setting);
        // An 800 by 800 layout puts the tap at 400, 400 in the map's centre; the down and up
        // events 50 ms apart make a tap.
        map.layout(0, 0, 800, 800);
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 400, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 400, 400, 0));
        idle();
        // The tapped centre is turned into this address, which the screen shows before anything is
        // saved.
        assertEquals("浙江省杭州市上城区环城东路1号", ((TextView) setting.findViewById(R.id.tv_address_info)).getText().toString());

        // The add button finishes the screen at once, while the save carries on.
        setting.findViewById(R.id.tv_add_btn).performClick();
        assertTrue(setting.isFinishing());
        // No backend runs here: the save's request fails on its thread and the screen says so on
        // the main thread, which must happen in this test (a later one may not have its app yet).
        for (int i = 0; i < 200 && !"设置失败".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals("设置失败", ShadowToast.getTextOfLatestToast());
        // The quick-address preferences keep the tapped place even though the save failed, and its
        // latitude equals STATION's, so the centre tap resolved to the starting position.
        SharedPreferences quick = RuntimeEnvironment.getApplication().getSharedPreferences("quick_address", 0);
        assertEquals("浙江省杭州市上城区环城东路1号", quick.getString("homeAddr", null));
        assertEquals(30.2440, Double.parseDouble(quick.getString("gohomelatitude", "0")), 1e-4);
    }
}
