/*
 * Plans a driving route to a destination, shows three alternative routes side by side and then
 * opens turn-by-turn navigation. Once the window first gains focus, the destination (and, for plan
 * type 3, the start) is taken from the launching Intent, either as a coordinate or as addresses
 * resolved through TipsHelper. Routes are then calculated one after another on the shared AMapNavi
 * object: the third column first, then path-short, then time-short, each success handler drawing
 * its overlay and starting the next. When the chain ends, an 11-second countdown starts; on finish
 * it launches NaviActivity, unless the user or a voice command picks another column first. Taps,
 * voice reply handlers registered in onResume, and the timer all share the same overlay map and
 * flags.
 */
package cn.com.jallatec.xiaoka.map.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.callback.ResultCallback;
import cn.com.jallatec.xiaoka.domain.PermissionCheck;
import cn.com.jallatec.xiaoka.iflytek.BroadcastPhrases;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderHandler;
import cn.com.jallatec.xiaoka.iflytek.TextHandler;
import cn.com.jallatec.xiaoka.map.navi.NaviEventListener;
import cn.com.jallatec.xiaoka.map.search.TipsHelper;
import cn.com.jallatec.xiaoka.map.service.LocationServiceProvider;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.view.RouteOverLay;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RoutePlanActivity extends BaseActivity implements View.OnClickListener {

    private MapView mapView;
    private AMap aMap;
    private LinearLayout timeShortLayout;
    private TextView timeShortTitle;
    private TextView timeShortTime;
    private TextView timeShortPathView;
    private LinearLayout pathShortLayout;
    private TextView pathShortTitle;
    private TextView pathShortTime;
    private TextView pathShortPath;
    private LinearLayout noSpeechLayout;
    private TextView noSpeechTitle;
    private TextView noSpeechTime;
    private TextView noSpeechPath;
    private RelativeLayout startNaviLayout;
    private AMapNavi aMapNavi;
    private TextView startNaviText;
    private LatLng endLatLng;
    /**
     * Overlays keyed by column: 0 time-short, 1 path-short, 2 the third column. A non-empty map is
     * the sign used everywhere that at least one route was calculated and navigation may start.
     */
    private SparseArray<RouteOverLay> routeOverlays = new SparseArray<RouteOverLay>();
    /**
     * Start and end lists passed whole to calculateDriveRoute; startRouteCalculation fills them,
     * while wayPoints is never filled in this class and stays empty.
     */
    private List<NaviLatLng> startPoints = new ArrayList<NaviLatLng>();
    private List<NaviLatLng> endPoints = new ArrayList<NaviLatLng>();
    private List<NaviLatLng> wayPoints = new ArrayList<NaviLatLng>();
    private AMapLocation currentLocation;
    private NaviLatLng startNaviLatLng;
    private NaviLatLng endNaviLatLng;
    private DecimalFormat distanceFormat;
    /**
     * False during the automatic three-route chain. It turns true after any tap or voice choice,
     * so later route results only refresh their column instead of adding overlays and chaining the
     * next calculation.
     */
    private boolean manualSelect = false;
    /**
     * 1 means the destination comes as a LatLng extra, 2 means a destination address, 3 means both
     * start and destination addresses; navigation is refused for 3 because the start is not the
     * device position.
     */
    private int planType = 1;
    /**
     * Counts 11 s in 1 s ticks; it is cancelled and restarted after each finished calculation, and
     * cancelled by every manual or voice choice.
     */
    private NaviCountDownTimer countDownTimer = new NaviCountDownTimer(11 * 1000, 1000);
    private String startAddress;
    private String endAddress;
    /**
     * Cleared after the first focus gain, so later focus changes (dialogs, returning from the
     * permission prompt) do not start planning again.
     */
    private boolean firstFocus = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView(savedInstanceState);
    }

    /**
     * Binds the views and map, then takes the last known device location as the start point when
     * one is available.
     */
    private void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_route_plan);
        disableSlideRight();
        setTitle2("导航");
        mapView = (MapView) findViewById(R.id.mv_route_plan);
        timeShortLayout = (LinearLayout) findViewById(R.id.ll_time_short);
        timeShortTitle = (TextView) findViewById(R.id.tv_time_short_title);
        timeShortTime = (TextView) findViewById(R.id.tv_time_short_time);
        timeShortPathView = (TextView) findViewById(R.id.tv_time_short_path);
        pathShortLayout = (LinearLayout) findViewById(R.id.ll_path_short);
        pathShortTitle = (TextView) findViewById(R.id.tv_path_short_title);
        pathShortTime = (TextView) findViewById(R.id.tv_path_short_time);
        pathShortPath = (TextView) findViewById(R.id.tv_path_short_path);
        noSpeechLayout = (LinearLayout) findViewById(R.id.ll_no_speech);
        noSpeechTitle = (TextView) findViewById(R.id.tv_no_speech_title);
        noSpeechTime = (TextView) findViewById(R.id.tv_no_speech_time);
        noSpeechPath = (TextView) findViewById(R.id.tv_no_speech_path);
        startNaviLayout = (RelativeLayout) findViewById(R.id.rl_start_navi);
        startNaviText = (TextView) findViewById(R.id.tv_start_navi);
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        // If clearing the map throws, setup stops here after a toast, so the click listeners and
        // start point below are never set.
        try {
            aMap.clear();
        } catch (Exception e) {
            LogUtils.logError("初始化地图失败", e);
            Toast.makeText(getApplicationContext(), "初始化地图失败", Toast.LENGTH_SHORT).show();
            return;
        }
        aMap.getUiSettings().setZoomControlsEnabled(false);
        timeShortLayout.setOnClickListener(this);
        pathShortLayout.setOnClickListener(this);
        noSpeechLayout.setOnClickListener(this);
        startNaviLayout.setOnClickListener(this);
        // One decimal place for kilometres, e.g. 12345 / 1000.0 = 12.345 is shown as "12.3".
        distanceFormat = new DecimalFormat("0.0");
        // The start point is set only when a last location exists and neither latitude nor
        // longitude is 0; otherwise startNaviLatLng stays null and, for plan types 1 and 2,
        // startRouteCalculation reports a location failure.
        if (LocationServiceProvider.getLocationService() != null &&
                LocationServiceProvider.getLocationService().getLastLocation() != null) {
            currentLocation = LocationServiceProvider.getLocationService().getLastLocation();
            if (!(currentLocation.getLatitude() == 0 || currentLocation.getLatitude() == 0 ||
                    currentLocation.getLongitude() == 0 || currentLocation.getLongitude() == 0)) {
                startNaviLatLng = new NaviLatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
            }
        }
    }

    // 首次获得焦点后再开始规划路线
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (firstFocus) {
            startPlanning();
            firstFocus = false;
        }
    }

    private void startPlanning() {
        showLoading();
        // The navi object is fetched once; stopNavi ends any navigation still running on it before
        // new routes are calculated on it.
        if (aMapNavi == null) {
            aMapNavi = AMapNavi.getInstance(getApplicationContext());
            aMapNavi.stopNavi();
        }
        try {
            aMapNavi.toString();
        } catch (Exception e) {
            LogUtils.logError("初始化地图失败", e);
            hideLoading();
            Toast.makeText(getApplicationContext(), "初始化地图失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // The plan type decides how start and end coordinates are obtained; every branch ends
        // either in startRouteCalculation or in a toast with loading hidden.
        planType = getIntent().getIntExtra("plantype", 1);
        if (planType == 3) {
            startAddress = getIntent().getStringExtra("startAddress");
            endAddress = getIntent().getStringExtra("endAddress");
            if (StringUtil.isEmpty(startAddress) || StringUtil.isEmpty(endAddress)) {
                hideLoading();
                Toast.makeText(getApplicationContext(), "地址解析失败", Toast.LENGTH_SHORT).show();
            } else {
                LogUtils.debug("startPlanType==3---starAddress===" + startAddress + "---endAddress===" + endAddress);
                // Type 3 resolves the start address first; startGeocodeCallback then resolves the
                // end address, and endGeocodeCallback starts the calculation.
                TipsHelper.requestTips(getApplicationContext(), startAddress, startGeocodeCallback);
            }
        } else if (planType == 1) {
            // Type 1 already has coordinates, so calculation starts at once with the location
            // found in initView as start.
            endLatLng = getIntent().getParcelableExtra("poiItem");
            startRouteCalculation();
        } else if (planType == 2) {
            endAddress = getIntent().getStringExtra("endAddress");
            if (StringUtil.isEmpty(endAddress)) {
                hideLoading();
                Toast.makeText(getApplicationContext(), "目的地解析失败", Toast.LENGTH_SHORT).show();
            } else {
                LogUtils.debug("startPlanType==2---endAddress===" + endAddress);
                // Type 2 resolves only the destination; the start is still the device location
                // from initView.
                TipsHelper.requestTips(getApplicationContext(), endAddress, endGeocodeCallback);
            }
        }
    }

    /**
     * Adds the start and end points to the lists and starts the chain with the third-column
     * calculation. Each call appends rather than replaces, and the flows shown call it once per
     * planning run.
     */
    private void startRouteCalculation() {
        if (startNaviLatLng != null) {
            startPoints.add(startNaviLatLng);
        }
        if (endLatLng != null) {
            endNaviLatLng = new NaviLatLng(endLatLng.latitude, endLatLng.longitude);
            endPoints.add(endNaviLatLng);
        }
        // Both a start and an end are required; a missing start (no usable location) is the usual
        // cause of the failure toast.
        if (startPoints.size() > 0 && endPoints.size() > 0) {
            calculateNoSpeechRoute();
        } else {
            hideLoading();
            Toast.makeText(getApplicationContext(), "定位失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Receives the geocoded destination for plan types 2 and 3; the coordinate is stored and
     * calculation started only after the fine-location permission check has passed.
     */
    private TipsHelper.TipsCallback endGeocodeCallback = new TipsHelper.TipsCallback() {
        @Override
        public void onTipLatLng(final LatLng latLng) {
            // TipsHelper has already told the user the place was not found.
            if (latLng == null) {
                hideLoading();
                return;
            }
            requestPermission(new PermissionCheck(Manifest.permission.ACCESS_FINE_LOCATION, new ResultCallback() {
                @Override
                public void onResult(String result) {
                    endLatLng = latLng;
                    LogUtils.debug("mEndPoiItem=====" + endLatLng.toString());
                    startRouteCalculation();
                }
            }));
        }
    };

    /**
     * Receives the geocoded start for plan type 3, stores it, and then requests the destination,
     * so both addresses are resolved strictly in this order.
     */
    private TipsHelper.TipsCallback startGeocodeCallback = new TipsHelper.TipsCallback() {
        @Override
        public void onTipLatLng(final LatLng latLng) {
            // TipsHelper has already told the user the place was not found.
            if (latLng == null) {
                hideLoading();
                return;
            }
            requestPermission(new PermissionCheck(Manifest.permission.ACCESS_FINE_LOCATION, new ResultCallback() {
                @Override
                public void onResult(String result) {
                    startNaviLatLng = new NaviLatLng(latLng.latitude, latLng.longitude);
                    LogUtils.debug("startLatlng=====" + startNaviLatLng.toString());
                    TipsHelper.requestTips(getApplicationContext(), endAddress, endGeocodeCallback);
                }
            }));
        }
    };

    /**
     * Handles the strategy-4 result, which is the last step of the automatic chain. Besides
     * filling its column and selecting route 0, it restarts the countdown, even after a manual
     * choice, except for plan type 3.
     */
    private NaviEventListener timeRouteListener = new NaviEventListener() {

        @Override
        public void onCalculateRouteSuccess() {
            super.onCalculateRouteSuccess();
            AMapNaviPath naviPath = aMapNavi.getNaviPath();
            // Integer division drops the remainder, e.g. 1250 gives "20分钟".
            timeShortTime.setText(naviPath.getAllTime() / 60 + "分钟");
            timeShortPathView.setText(distanceFormat.format((double) naviPath.getAllLength() / 1000) + "公里");
            LogUtils.debug("path.getStrategy()===Time====" + naviPath.getStrategy());
            // The overlay is added only during the automatic chain; a manual recalculation reuses
            // the overlay already stored under key 0.
            if (!manualSelect) {
                addRouteOverlay(0, naviPath);
            }
            selectRoute(0);
            hideLoading();
            // Cancelling first makes start() restart the 11 seconds instead of running two timers.
            countDownTimer.cancel();
            if (planType != 3) {
                countDownTimer.start();
            }
        }

        @Override
        public void onCalculateRouteFailure(int errorCode) {
            super.onCalculateRouteFailure(errorCode);
            Toast.makeText(getApplicationContext(), "路径计算失败", Toast.LENGTH_SHORT).show();
            hideLoading();
        }
    };

    /**
     * Handles the strategy-2 result. In the automatic chain it adds overlay 1 and triggers the
     * time-short calculation; after a manual choice it only hides loading and restarts the
     * countdown.
     */
    private NaviEventListener pathRouteListener = new NaviEventListener() {
        @Override
        public void onCalculateRouteSuccess() {
            super.onCalculateRouteSuccess();
            AMapNaviPath naviPath = aMapNavi.getNaviPath();
            pathShortTime.setText(naviPath.getAllTime() / 60 + "分钟");
            pathShortPath.setText(distanceFormat.format((double) naviPath.getAllLength() / 1000) + "公里");
            LogUtils.debug("path.getStrategy()===Path====" + naviPath.getStrategy());
            if (!manualSelect) {
                addRouteOverlay(1, naviPath);
                calculateTimeShortRoute();
            } else {
                hideLoading();
                countDownTimer.cancel();
                if (planType != 3) {
                    countDownTimer.start();
                }
            }
            selectRoute(1);
        }

        @Override
        public void onCalculateRouteFailure(int errorCode) {
            super.onCalculateRouteFailure(errorCode);
            Toast.makeText(getApplicationContext(), "路径计算失败", Toast.LENGTH_SHORT).show();
            hideLoading();
        }
    };

    /**
     * Handles the result of the first calculation in the chain. It adds overlay 2 and moves on to
     * the path-short calculation, or after a manual choice just restarts the countdown.
     */
    private NaviEventListener speechRouteListener = new NaviEventListener() {
        @Override
        public void onCalculateRouteSuccess() {
            super.onCalculateRouteSuccess();
            AMapNaviPath naviPath = aMapNavi.getNaviPath();
            noSpeechTime.setText(naviPath.getAllTime() / 60 + "分钟");
            noSpeechPath.setText(distanceFormat.format((double) naviPath.getAllLength() / 1000) + "公里");
            LogUtils.debug("path.getStrategy()===Speech====" + naviPath.getStrategy());
            if (!manualSelect) {
                addRouteOverlay(2, naviPath);
                calculatePathShortRoute();
            } else {
                hideLoading();
                countDownTimer.cancel();
                if (planType != 3) {
                    countDownTimer.start();
                }
            }
            selectRoute(2);
        }

        @Override
        public void onCalculateRouteFailure(int errorCode) {
            super.onCalculateRouteFailure(errorCode);
            Toast.makeText(getApplicationContext(), "路径计算失败", Toast.LENGTH_SHORT).show();
            hideLoading();
        }

    };

    // 用策略4计算，结果显示在时间最短一栏
    private void calculateTimeShortRoute() {
        showLoading();
        // Only one of the three listeners stays registered, so this result fills only the
        // time-short column and does not trigger another listener's chaining.
        aMapNavi.addAMapNaviListener(timeRouteListener);
        aMapNavi.removeAMapNaviListener(pathRouteListener);
        aMapNavi.removeAMapNaviListener(speechRouteListener);
        calculateRoute(4);
    }

    // 用策略2计算，结果显示在路程最短一栏
    private void calculatePathShortRoute() {
        showLoading();
        // Same listener swap as above, so the result lands only in the path-short column.
        aMapNavi.addAMapNaviListener(pathRouteListener);
        aMapNavi.removeAMapNaviListener(timeRouteListener);
        aMapNavi.removeAMapNaviListener(speechRouteListener);
        calculateRoute(2);
    }

    // 用strategyConvert得出的策略计算，结果显示在第三栏
    private void calculateNoSpeechRoute() {
        showLoading();
        // Registers only the third-column listener before calculating.
        aMapNavi.addAMapNaviListener(speechRouteListener);
        aMapNavi.removeAMapNaviListener(timeRouteListener);
        aMapNavi.removeAMapNaviListener(pathRouteListener);
        // Stays -1 when strategyConvert throws; calculateRoute then does nothing, and no listener
        // is called.
        int strategy = -1;
        try {
            strategy = aMapNavi.strategyConvert(false, true, false, false, false);
        } catch (Exception e) {
            LogUtils.error("算路策略错误" + e);
        }
        calculateRoute(strategy);
    }

    /**
     * Negative strategies are skipped silently; non-negative ones need both point lists filled,
     * otherwise a planning-failure toast is shown.
     */
    private void calculateRoute(int strategy) {
        if (strategy >= 0) {
            if (startPoints.size() > 0 && endPoints.size() > 0) {
                aMapNavi.calculateDriveRoute(startPoints, endPoints, wayPoints, strategy);
            } else {
                Toast.makeText(getApplicationContext(), "路径规划失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Set before the switch, so even a tap on the start button makes later route results skip
        // the automatic chain.
        manualSelect = true;
        switch (v.getId()) {
            case R.id.ll_time_short:
                countDownTimer.cancel();
                calculateTimeShortRoute();
                highlightTab(timeShortLayout, timeShortTitle, timeShortTime, timeShortPathView,
                        pathShortLayout, pathShortTitle, pathShortTime, pathShortPath,
                        noSpeechLayout, noSpeechTitle, noSpeechTime, noSpeechPath);
                break;
            case R.id.ll_path_short:
                countDownTimer.cancel();
                calculatePathShortRoute();
                highlightTab(pathShortLayout, pathShortTitle, pathShortTime, pathShortPath,
                        noSpeechLayout, noSpeechTitle, noSpeechTime, noSpeechPath,
                        timeShortLayout, timeShortTitle, timeShortTime, timeShortPathView);
                break;
            case R.id.ll_no_speech:
                countDownTimer.cancel();
                calculateNoSpeechRoute();
                highlightTab(noSpeechLayout, noSpeechTitle, noSpeechTime, noSpeechPath,
                        timeShortLayout, timeShortTitle, timeShortTime, timeShortPathView,
                        pathShortLayout, pathShortTitle, pathShortTime, pathShortPath);
                break;
            case R.id.rl_start_navi:
                // Navigation needs at least one overlay, i.e. one successful calculation, and a
                // plan type other than 3.
                if (routeOverlays.size() > 0) {
                    hideLoading();
                    if (planType != 3) {
                        requestPermission(new PermissionCheck(Manifest.permission.ACCESS_FINE_LOCATION, new ResultCallback() {
                            @Override
                            public void onResult(String result) {
                                // The activity finishes itself before launching NaviActivity with
                                // restart_navi set, so back navigation does not return to this
                                // screen.
                                RoutePlanActivity.this.finish();
                                Intent intent = new Intent(getApplicationContext(), NaviActivity.class);
                                intent.putExtra("restart_navi",true);
                                startActivity(intent);
                            }
                        }));
                    } else {
                        Toast.makeText(getApplicationContext(), "起点不在当前位置，不能进行导航", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "路径计算失败", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The first group of views is drawn as selected (purple, white text); the other two get the
     * grey background, dark title and time, and lighter distance text.
     */
    private void highlightTab(View tab1, TextView tab1Title, TextView tab1Time, TextView tab1Path,
                              View tab2, TextView tab2Title, TextView tab2Time, TextView tab2Path,
                              View tab3, TextView tab3Title, TextView tab3Time, TextView tab3Path) {
        tab1.setBackgroundResource(R.color.purple);
        tab1Title.setTextColor(getResources().getColor(R.color.base_text_white_color));
        tab1Time.setTextColor(getResources().getColor(R.color.base_text_white_color));
        tab1Path.setTextColor(getResources().getColor(R.color.base_text_white_color));
        tab2.setBackgroundResource(R.color.bg_f2f2f2);
        tab2Title.setTextColor(getResources().getColor(R.color.text_color_333333));
        tab2Time.setTextColor(getResources().getColor(R.color.text_color_333333));
        tab2Path.setTextColor(getResources().getColor(R.color.text_color_888888));
        tab3.setBackgroundResource(R.color.bg_f2f2f2);
        tab3Title.setTextColor(getResources().getColor(R.color.text_color_333333));
        tab3Time.setTextColor(getResources().getColor(R.color.text_color_333333));
        tab3Path.setTextColor(getResources().getColor(R.color.text_color_888888));

    }

    /**
     * Draws one calculated path with traffic colouring, zooms to it with the tilt reset to 0, and
     * stores it under the column key.
     */
    private void addRouteOverlay(int sort, AMapNaviPath naviPath) {
        LogUtils.debug("运行次数：" + sort);
        aMap.moveCamera(CameraUpdateFactory.changeTilt(0));
        RouteOverLay mRouteOverLay = new RouteOverLay(aMap, naviPath, getApplicationContext());
        mRouteOverLay.setTrafficLine(true);
        mRouteOverLay.zoomToSpan();
        mRouteOverLay.addToMap();
        // put replaces any overlay already stored under the same key, so the map holds at most
        // three entries, keys 0 to 2.
        routeOverlays.put(sort, mRouteOverLay);
        LogUtils.debug("routeOverlays.size()=" + routeOverlays.size());
        // Reaching three entries means all columns have a route, so loading is hidden and a spoken
        // phrase is played.
        if (routeOverlays.size() >= 3) {
            hideLoading();
            BroadcastPhrases.speak(BroadcastPhrases.randomPhrase(4866));
        }

    }

    /**
     * routeID is the column key of addRouteOverlay: 0 time-short, 1 path-short, 2 the third
     * column.
     */
    private void selectRoute(int routeID) {
        // All overlays are first dimmed to 0.7 transparency, then the chosen one is made fully
        // opaque; a missing key leaves all dimmed.
        for (int i = 0; i < routeOverlays.size(); i++) {
            int key = routeOverlays.keyAt(i);
            routeOverlays.get(key).setTransparency(0.7f);
        }
        if (routeOverlays.get(routeID) != null) {
            routeOverlays.get(routeID).setTransparency(0);
        }
        // The column key doubles as the route id given to the navi object, so navigation follows
        // the selected column.
        aMapNavi.selectRouteId(routeID);
        LogUtils.debug("mAMapNavi.selectRouteId(routeID)===========" + aMapNavi.selectRouteId(routeID));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // Voice reply ids are mapped to handlers: three choose columns 0, 1 and 2, and one starts
        // navigation. They stay active only while the activity is resumed, since onPause clears
        // them.
        HashMap<Integer, TextHandler> replyCallbacks = new HashMap<>();
        replyCallbacks.put(7006, new RoutePlanTypeCallback(0));
        replyCallbacks.put(7007, new RoutePlanTypeCallback(1));
        replyCallbacks.put(7008, new RoutePlanTypeCallback(2));
        replyCallbacks.put(7009, new StartNaviCallback());
        IflytekOrderHandler.getInstance().addReplyCallbacks(replyCallbacks);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing in onPause keeps voice replies from switching routes or starting navigation
        // while this screen is in the background.
        IflytekOrderHandler.getInstance().clearReplyCallbacks();
        mapView.onPause();
        hideLoading();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // All three listeners are removed so the navi object no longer calls into this destroyed
        // activity.
        if (aMapNavi != null) {
            aMapNavi.removeAMapNaviListener(speechRouteListener);
            aMapNavi.removeAMapNaviListener(timeRouteListener);
            aMapNavi.removeAMapNaviListener(pathRouteListener);
        }
        countDownTimer.cancel();
        countDownTimer = null;
    }

    /**
     * Voice handler that starts navigation under the same conditions as the start button in
     * onClick.
     */
    private class StartNaviCallback implements TextHandler {
        @Override
        public void handle(String orderId) {
            if (routeOverlays.size() > 0) {
                hideLoading();
                if (planType != 3) {
                    requestPermission(new PermissionCheck(Manifest.permission.ACCESS_FINE_LOCATION, new ResultCallback() {
                        @Override
                        public void onResult(String result) {
                            RoutePlanActivity.this.finish();
                            Intent intent = new Intent(getApplicationContext(), NaviActivity.class);
                            intent.putExtra("restart_navi",true);
                            startActivity(intent);
                        }
                    }));
                } else {
                    Toast.makeText(getApplicationContext(), "起点不在当前位置，不能进行导航", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "路径计算失败", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Voice handler that picks a column: 0, 1 and 2 match the three tabs in onClick, and any other
     * value only sets manualSelect and stops the countdown.
     */
    private class RoutePlanTypeCallback implements TextHandler {
        int routeType;

        public RoutePlanTypeCallback(int routeType) {
            this.routeType = routeType;
        }

        @Override
        public void handle(String orderId) {
            manualSelect = true;
            countDownTimer.cancel();
            if (routeType == 0) {
                calculateTimeShortRoute();
                highlightTab(timeShortLayout, timeShortTitle, timeShortTime, timeShortPathView,
                        pathShortLayout, pathShortTitle, pathShortTime, pathShortPath,
                        noSpeechLayout, noSpeechTitle, noSpeechTime, noSpeechPath);
            } else if (routeType == 1) {
                calculatePathShortRoute();
                highlightTab(pathShortLayout, pathShortTitle, pathShortTime, pathShortPath,
                        noSpeechLayout, noSpeechTitle, noSpeechTime, noSpeechPath,
                        timeShortLayout, timeShortTitle, timeShortTime, timeShortPathView);
            } else if (routeType == 2) {
                calculateNoSpeechRoute();
                highlightTab(noSpeechLayout, noSpeechTitle, noSpeechTime, noSpeechPath,
                        timeShortLayout, timeShortTitle, timeShortTime, timeShortPathView,
                        pathShortLayout, pathShortTitle, pathShortTime, pathShortPath);
            }
        }
    }

    /**
     * Countdown that shows the remaining seconds on the start button and starts navigation
     * automatically when it runs out.
     */
    class NaviCountDownTimer extends CountDownTimer {
        public NaviCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer seconds are shown truncated, e.g. 10400 ms left shows "开始导航(10s)".
            startNaviText.setText("开始导航(" + millisUntilFinished / 1000 + "s)");
        }

        @Override
        public void onFinish() {
            // Auto-start needs a calculated route; with plan type 3 it does nothing, and the
            // countdown is never started for that type anyway.
            if (routeOverlays.size() > 0) {
                if (planType != 3) {
                    requestPermission(new PermissionCheck(Manifest.permission.ACCESS_FINE_LOCATION, new ResultCallback() {
                        @Override
                        public void onResult(String result) {
                            RoutePlanActivity.this.finish();
                            Intent intent = new Intent(getApplicationContext(), NaviActivity.class);
                            intent.putExtra("restart_navi",true);
                            startActivity(intent);
                        }
                    }));
                }
            } else {
                Toast.makeText(getApplicationContext(), "路径计算失败", Toast.LENGTH_SHORT).show();
            }

        }
    }
}
