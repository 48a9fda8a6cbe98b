/*
 * Lets the user pick a navigation destination on a map screen. It shows the device location,
 * offers one-tap routes to a stored home and company point, and turns typed text into live input
 * tips, a full POI search, or saved history rows. Location callbacks fill currentLocation, and
 * that field gates the route, locate and traffic actions. A tapped list row is saved to search
 * history and resolved by PoiSearchHelper to one PoiItem. That item then opens either a details
 * screen or a route planning screen, and its title and coordinates are sent to the server on a
 * background thread. Home and company coordinates are reread from preferences on each resume, and
 * messageHandler can replace them and write them back; voice callbacks are registered in onResume
 * and cleared in onPause.
 */
package cn.com.jallatec.xiaoka.map.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.iflytek.BroadcastPhrases;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderHandler;
import cn.com.jallatec.xiaoka.iflytek.TextHandler;
import cn.com.jallatec.xiaoka.map.adapter.PoiListAdapter;
import cn.com.jallatec.xiaoka.map.search.LocationHelper;
import cn.com.jallatec.xiaoka.map.search.PoiSearchHelper;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.NetworkUtil;
import cn.com.jallatec.xiaoka.util.ServerRequests;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.StringUtil;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择地点页
 */
public class PlaceChooseActivity extends BaseActivity {

    private EditText searchAddressEdit;

    /**
     * Takes focus on resume in place of the search box, so searchFocusListener shows the history
     * list only when the user moves focus into the box.
     */
    private EditText focusCheckEdit;

    private AMap aMap;

    private MapView mapView;

    private RelativeLayout goHomeLayout;

    private RelativeLayout goCompanyLayout;

    private ImageView goHomeIcon;

    private ImageView goCompanyIcon;

    private ImageView locationIcon;

    private ImageView trafficButton;

    /**
     * Created once in initView and only moved by later location fixes; it is never re-added, so
     * the map holds a single location marker.
     */
    private Marker locationMarker;

    /**
     * Stays true until the first valid fix has zoomed and centered the camera; after that, fixes
     * only move the marker and leave the camera where the user put it.
     */
    private boolean isFirstLocate = true;

    private LinearLayout quickAddressLayout;

    private ListView searchListView;

    /**
     * Home and company coordinates, where 0 means not set; the quick-address click handlers open
     * SettingPlaceActivity instead of routing while any of them is 0.
     */
    private double homeLatitude;

    private double homeLongitude;

    private double companyLatitude;

    private double companyLongitude;

    /**
     * Last usable fix, or null when the latest location callback had none.
     */
    private AMapLocation currentLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView(savedInstanceState);
    }

    private void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_place_choose);
        showSpeechInput();

        disableSlideRight();

        setTitle2("导航");
        mapView = (MapView) findViewById(R.id.mv_place_choose);
        searchAddressEdit = (EditText) findViewById(R.id.actv_search_address);
        quickAddressLayout = (LinearLayout) findViewById(R.id.ll_quick_address);
        goHomeLayout = (RelativeLayout) findViewById(R.id.rl_go_home);
        goCompanyLayout = (RelativeLayout) findViewById(R.id.rl_go_company);
        goHomeIcon = (ImageView) findViewById(R.id.iv_go_home);
        goCompanyIcon = (ImageView) findViewById(R.id.iv_go_company);
        locationIcon = (ImageView) findViewById(R.id.iv_location);
        searchListView = (ListView) findViewById(R.id.lv_search_data);
        trafficButton = (ImageView) findViewById(R.id.iv_traffic);
        focusCheckEdit = (EditText) findViewById(R.id.et_focus_check);
        // MapView must get onCreate with the saved state before getMap is called; the lifecycle
        // methods below forward onResume, onPause, onSaveInstanceState and onDestroy in the same
        // way.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();

        // If clearing the map throws, setup ends here, so no marker is added, location updates
        // never start and none of the listeners below are attached.
        try {
            aMap.clear();
        } catch (Exception e) {
            LogUtils.logError("初始化地图失败", e);
            Toast.makeText(getApplicationContext(), "初始化地图失败",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // 添加标志
        locationMarker = aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory
                .fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.location_marker))));

        // Updates start only after the marker exists, because locationListener moves
        // locationMarker on every fix.
        LocationHelper.startLocation(locationListener);

        // 隐藏缩放按钮
        aMap.getUiSettings().setZoomControlsEnabled(false);

        goHomeLayout.setOnClickListener(goHomeClickListener);
        goCompanyLayout.setOnClickListener(goCompanyClickListener);
        searchAddressEdit.setOnFocusChangeListener(searchFocusListener);
        locationIcon.setOnClickListener(locateClickListener);
        trafficButton.setOnClickListener(trafficClickListener);
        searchAddressEdit.addTextChangedListener(searchTextWatcher);
        searchAddressEdit.setOnEditorActionListener(searchEditorActionListener);
        // Touches on the result list only hide the keyboard; row taps reach historyItemListener
        // through the adapter.
        searchListView.setOnTouchListener(searchListTouchListener);
    }

    /**
     * Runs the server call on a new thread to keep network work off the UI thread; the result is
     * not read and nothing is retried. The coordinates arrive as strings made by appending "" to
     * doubles.
     */
    private void uploadPoi(final String title, final String latitude, final String longitude) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                ServerRequests.gpsSearchAdd(title, latitude, longitude);
            }
        }).start();

    }

    /**
     * 启动路线规划
     */
    private void startRoutePlan(int plantype, double latitude, double longitude) {
        // The destination travels as a LatLng under the key "poiItem" to RoutePlanActivity; home,
        // company and searched places all reach route planning this way.
        Bundle bundle = new Bundle();
        bundle.putParcelable("poiItem", new LatLng(latitude, longitude));
        bundle.putInt("plantype", 1);
        Intent intent = new Intent(getApplicationContext(), RoutePlanActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // Clearing the box fires searchTextWatcher with empty text, which shows the quick-address
        // row and traffic button again and hides the result list.
        searchAddressEdit.getText().clear();
        // Moving focus to the hidden field keeps the search box from regaining focus and opening
        // the history list on its own.
        focusCheckEdit.requestFocus();

        // 注册语音指令回调函数
        Map<Integer, TextHandler> handles = new HashMap<Integer, TextHandler>();
        // Command id 9101 maps to FinishCallback, which closes this screen. The map is built again
        // on each resume because onPause clears all reply callbacks.
        handles.put(9101, new FinishCallback());
        IflytekOrderHandler.getInstance().addReplyCallbacks(handles);
        // An empty stored value is parsed as "0", meaning not set. A non-numeric value throws, and
        // the catch only logs it, so that field and every later one in this block keep their
        // previous values (0 on first resume). For example, a stored home latitude of "39.9" gives
        // 39.9, while a missing one gives 0.
        try {
            String storedHomeLatitude = SpHelper.getString2(this, "quick_address",
                    "gohomelatitude");
            LogUtils.debug("str1=" + storedHomeLatitude);
            homeLatitude = Double.parseDouble(StringUtil.isEmpty(storedHomeLatitude) ? "0" : storedHomeLatitude);
            String storedHomeLongitude = SpHelper.getString2(this, "quick_address",
                    "gohomelongitude");
            LogUtils.debug("str1=" + storedHomeLongitude);
            homeLongitude = Double.parseDouble(StringUtil.isEmpty(storedHomeLongitude) ? "0" : storedHomeLongitude);
            String storedCompanyLatitude = SpHelper.getString2(this, "quick_address",
                    "gocompanylatitude");
            LogUtils.debug("str1=" + storedCompanyLatitude);
            companyLatitude = Double.parseDouble(StringUtil.isEmpty(storedCompanyLatitude) ? "0" : storedCompanyLatitude);
            String storedCompanyLongitude = SpHelper.getString2(this, "quick_address",
                    "gocompanylongitude");
            LogUtils.debug("str1=" + storedCompanyLongitude);
            companyLongitude = Double.parseDouble(StringUtil.isEmpty(storedCompanyLongitude) ? "0" : storedCompanyLongitude);
        } catch (Exception e) {
            LogUtils.logError("数据转换异常", e);
        }

        // The go-home icon switches to its set image only when both home values are nonzero;
        // nothing here resets an icon that was already switched.
        if (homeLatitude != 0 && homeLatitude != 0
                && homeLongitude != 0 && homeLongitude != 0) {
            goHomeIcon.setImageResource(R.mipmap.icon_go_home);
        }
        if (companyLatitude != 0 && companyLatitude != 0
                && companyLongitude != 0 && companyLongitude != 0) {
            goCompanyIcon.setImageResource(R.mipmap.icon_go_company);
        }
        // The prompt is spoken unless the flag navi_home_press in preference file home_press is
        // true; the default is false, so a missing flag means it is spoken.
        if (!SpHelper.getBoolean2(this, "home_press", "navi_home_press", false)) {
            BroadcastPhrases.speak(BroadcastPhrases.randomPhrase(4865));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Hides any loading indicator left by a search that is still pending when the screen
        // leaves the front.
        hideLoading();
        // 清空语音指令回调函数
        IflytekOrderHandler.getInstance().clearReplyCallbacks();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Location updates are stopped before the map view is destroyed, since the location
        // callback moves the marker and the camera.
        LocationHelper.stopLocation();
        mapView.onDestroy();
    }

    // 触摸列表时隐藏输入法
    private View.OnTouchListener searchListTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            hideKeyboard(searchAddressEdit);
            // Returning false lets the list still handle the touch, so scrolling and row taps keep
            // working after the keyboard hides.
            return false;
        }
    };

    // 搜索编辑框完成点击时
    private TextView.OnEditorActionListener searchEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // An empty box only hides the keyboard. Non-empty text starts a multi-result search
            // with type "2", answered by poiSearchListener. Returning true consumes every editor
            // action, whatever its id.
            hideKeyboard(searchAddressEdit);
            LogUtils.debug("POI多点查询");
            if (!StringUtil.isEmpty(searchAddressEdit.getText().toString())) {
                showLoading();
                PoiSearchHelper.searchPoi(getApplicationContext(), "2", searchAddressEdit
                        .getText().toString(), poiSearchListener);
            }
            return true;
        }
    };

    // POI多点搜索
    private PoiSearchHelper.PoiCallback poiSearchListener = new PoiSearchHelper.PoiCallback() {

        // Multi-result searches deliver only through onPoiList, so single-item results are not
        // handled here.
        @Override
        public void onPoiItem(PoiItem poiItem) {

        }

        @Override
        public void onPoiList(List<PoiItem> poiItems) {
            hideLoading();
            // A null list is treated as a failed search. An empty list hides the spinner but
            // leaves the views as they were.
            if (poiItems == null) {
                Toast.makeText(getApplicationContext(), "查询失败",
                        Toast.LENGTH_SHORT).show();
            } else if (poiItems != null && poiItems.size() > 0) {
                quickAddressLayout.setVisibility(View.INVISIBLE);
                trafficButton.setVisibility(View.INVISIBLE);
                searchListView.setVisibility(View.VISIBLE);
                // Each row is built as "title,poiId", the same form SpHelper.addHistory stores.
                // The adapter gets mode 2 and historyItemListener, so these rows are tapped like
                // input-tip rows.
                List<String> history = new ArrayList<String>();
                for (PoiItem item : poiItems) {
                    history.add(item.getTitle() + "," + item.getPoiId());
                }
                PoiListAdapter adapter = new PoiListAdapter(getApplicationContext(), history,
                        2, historyItemListener);
                searchListView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch views. A message with arg1 1 carries home and company coordinates as strings.
     * Every message, whatever its arg1, then hides the loading indicator and speaks the prompt.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.arg1) {
            case 1:
                Bundle data = msg.getData();
                String homelatitude = data.getString("homeLatitude");
                String homelongitude = data.getString("homeLongitude");
                String companylatitude = data.getString("companyLatitude");
                String companylongitude = data.getString("companyLongitude");

                // Each pair is applied only when both halves are non-empty. For example, home
                // "39.9" and "116.4" with empty company strings updates home only. The values are
                // written under the same keys onResume reads, so they survive the next resume.
                if (!StringUtil.isEmpty(homelatitude) && !StringUtil.isEmpty(homelongitude)) {
                    homeLatitude = Double.parseDouble(homelatitude);
                    homeLongitude = Double.parseDouble(homelongitude);
                    SpHelper.putString(getApplicationContext(), "quick_address", "gohomelatitude",
                            homelatitude);
                    SpHelper.putString(getApplicationContext(), "quick_address", "gohomelongitude",
                            homelongitude);
                    goHomeIcon.setImageResource(R.mipmap.icon_go_home);
                }
                if (!StringUtil.isEmpty(companylatitude) && !StringUtil.isEmpty(companylongitude)) {
                    companyLatitude = Double.parseDouble(companylatitude);
                    companyLongitude = Double.parseDouble(companylongitude);
                    SpHelper.putString(getApplicationContext(), "quick_address", "gocompanylatitude",
                            companylatitude);
                    SpHelper.putString(getApplicationContext(), "quick_address", "gocompanylongitude",
                            companylongitude);
                    goCompanyIcon.setImageResource(R.mipmap.icon_go_company);
                }
                break;

            }
            hideLoading();
            BroadcastPhrases.speak(BroadcastPhrases.randomPhrase(4865));
        }
    };

    // 路况监听
    private View.OnClickListener trafficClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Toggling the traffic layer is allowed only after a usable location fix.
            if (currentLocation == null) {
                Toast.makeText(getApplicationContext(), "定位失败",
                        Toast.LENGTH_SHORT).show();
            } else {
                // button为开启交通图按钮
                aMap.setTrafficEnabled(!aMap.isTrafficEnabled());// 显示实时交通图
                // The icon follows the state read back from the map after the toggle, not a
                // separately tracked flag.
                if (aMap.isTrafficEnabled()) {
                    trafficButton.setImageResource(R.mipmap.icon_traffic_show);
                } else {
                    trafficButton.setImageResource(R.mipmap.icon_traffic);
                }
            }
        }
    };

    // 定位监听
    private LocationHelper.LocationCallback locationListener = new LocationHelper.LocationCallback() {

        @Override
        public void onLocation(AMapLocation location) {
            // Cleared first so that a missing fix or one with latitude exactly 0 leaves
            // currentLocation null. While it is null, the route, locate and traffic actions show a
            // toast instead of acting.
            currentLocation = null;
            if (location == null || location.getLatitude() == 0
                    || location.getLatitude() == 0) {
                LogUtils.error("定位失败");
            } else {
                try {
                    currentLocation = location;
                    locationMarker.setPosition(new LatLng(location.getLatitude(), location
                            .getLongitude()));
                    // Only the first usable fix sets zoom level 17 and then centers the camera on
                    // the position.
                    if (isFirstLocate) {
                        aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
                        aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(location
                                .getLatitude(), location.getLongitude())));
                        isFirstLocate = false;
                    }
                } catch (Exception e) {
                    LogUtils.logError("定位失败", e);
                    Toast.makeText(getApplicationContext(), "定位失败",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    // 搜索框焦点变更监听
    private View.OnFocusChangeListener searchFocusListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // History is offered only while the network is available and the box gains focus with
            // empty text. The saved list is read twice, once for the null check and once for use.
            if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                if (hasFocus
                        && StringUtil.isEmpty(searchAddressEdit.getText().toString())
                        && SpHelper.getHistory(getApplicationContext(), "navisearchhistory") != null) {
                    ArrayList<String> history = SpHelper.getHistory(
                            getApplicationContext(), "navisearchhistory");
                    // An empty history leaves the quick-address views visible, but the adapter is
                    // still replaced with the empty list in mode 1.
                    if (history != null && history.size() > 0) {
                        quickAddressLayout.setVisibility(View.INVISIBLE);
                        trafficButton.setVisibility(View.INVISIBLE);
                        searchListView.setVisibility(View.VISIBLE);
                    }
                    PoiListAdapter adapter = new PoiListAdapter(getApplicationContext(), history,
                            1, historyItemListener);
                    searchListView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    // 定位当前位置
    private View.OnClickListener locateClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Re-centers on the last fix at zoom 17, the same view the first fix produced.
            if (currentLocation == null) {
                Toast.makeText(getApplicationContext(), "定位失败",
                        Toast.LENGTH_SHORT).show();
            } else {
                aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
                aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(currentLocation
                        .getLatitude(), currentLocation.getLongitude())));
            }
        }
    };

    // 路线导航回家
    private View.OnClickListener goHomeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (currentLocation == null) {
                Toast.makeText(getApplicationContext(), "定位失败",
                        Toast.LENGTH_SHORT).show();
            } else {
                // If any home coordinate is 0, SettingPlaceActivity opens with flag "gohome" so a
                // home point can be set. New values are read back from preferences on the next
                // onResume.
                if (homeLatitude == 0 || homeLatitude == 0
                        || homeLongitude == 0 || homeLongitude == 0) {
                    Intent intent = new Intent(getApplicationContext(),
                            SettingPlaceActivity.class);
                    intent.putExtra("flag", "gohome");
                    startActivity(intent);
                } else
                    startRoutePlan(1, homeLatitude,
                            homeLongitude);
            }
        }
    };

    // 路线导航到公司
    private View.OnClickListener goCompanyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (currentLocation == null) {
                Toast.makeText(getApplicationContext(), "定位失败",
                        Toast.LENGTH_SHORT).show();
            } else {
                // Same flow as going home: unset company coordinates open SettingPlaceActivity
                // with flag "gocompany", otherwise the route is planned to the stored point.
                if (companyLatitude == 0 || companyLatitude == 0
                        || companyLongitude == 0 || companyLongitude == 0) {
                    Intent intent = new Intent(getApplicationContext(),
                            SettingPlaceActivity.class);
                    intent.putExtra("flag", "gocompany");
                    startActivity(intent);
                } else
                    startRoutePlan(2, companyLatitude,
                            companyLongitude);
            }
        }
    };

    // POI模糊查询查询监听(统一搜索框监听)
    private TextWatcher searchTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Whitespace-only text counts as empty and restores the quick-address view. Any other
            // change starts an asynchronous input-tip request with a null city, and
            // inputtipsListener fills the list when the reply arrives.
            final String newText = s.toString().trim();
            if (!StringUtil.isEmpty(newText)) {
                InputtipsQuery inputquery = new InputtipsQuery(
                        newText, null);

                Inputtips inputTips = new Inputtips(getApplicationContext(), inputquery);
                inputTips.setInputtipsListener(inputtipsListener);
                inputTips.requestInputtipsAsyn();

                quickAddressLayout.setVisibility(View.INVISIBLE);
                trafficButton.setVisibility(View.INVISIBLE);
                searchListView.setVisibility(View.VISIBLE);
            } else {
                quickAddressLayout.setVisibility(View.VISIBLE);
                trafficButton.setVisibility(View.VISIBLE);
                searchListView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    // 输入提示监听
    private Inputtips.InputtipsListener inputtipsListener = new Inputtips.InputtipsListener() {

        @Override
        public void onGetInputtips(List<Tip> tipList, int rCode) {

            // On success, each tip becomes a "name,poiID" row. An empty tip list leaves the
            // previous adapter in place. On any other code, the numeric code itself is shown as
            // the toast text.
            if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                List<String> history = new ArrayList<String>();
                for (int i = 0; i < tipList.size(); i++) {
                    history.add(tipList.get(i).getName() + ","
                            + tipList.get(i).getPoiID());
                }
                if (history.size() > 0) {
                    PoiListAdapter adapter = new PoiListAdapter(getApplicationContext(), history,
                            2, historyItemListener);
                    searchListView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(getApplicationContext(), String.valueOf(rCode),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    // 历史搜索和模糊查询列表Item点击监听
    private PoiListAdapter.HistoryItemListener historyItemListener = new PoiListAdapter.HistoryItemListener() {

        @Override
        public void onItemSelected(String address, String poiId) {
            // Both item handlers restore the quick-address view, save the row to history as
            // "address,poiId" and require a location fix. This one looks the place up and opens
            // its details screen.
            searchAddressEdit.setText(address);
            quickAddressLayout.setVisibility(View.VISIBLE);
            trafficButton.setVisibility(View.VISIBLE);
            searchListView.setVisibility(View.INVISIBLE);
            SpHelper.addHistory(getApplicationContext(), "navisearchhistory", address
                    + "," + poiId);
            if (currentLocation == null) {
                Toast.makeText(getApplicationContext(), "定位失败",
                        Toast.LENGTH_SHORT).show();
            } else {
                showLoading();
                // Type "1" with a POI id asks for a single item, delivered to
                // historyPoiDetailListener.onPoiItem.
                PoiSearchHelper.searchPoi(getApplicationContext(), "1", poiId,
                        historyPoiDetailListener);
            }
        }

        @Override
        public void onItemAction(String address, String poiId) {
            // Uses the same steps as onItemSelected, but the looked-up place goes straight to
            // route planning through setPlacePoiListener. No loading indicator is shown first.
            searchAddressEdit.setText(address);
            quickAddressLayout.setVisibility(View.VISIBLE);
            trafficButton.setVisibility(View.VISIBLE);
            searchListView.setVisibility(View.INVISIBLE);
            SpHelper.addHistory(getApplicationContext(), "navisearchhistory", address
                    + "," + poiId);
            if (currentLocation == null) {
                Toast.makeText(getApplicationContext(), "定位失败",
                        Toast.LENGTH_SHORT).show();
            } else {
                PoiSearchHelper.searchPoi(getApplicationContext(), "1", poiId,
                        setPlacePoiListener);
            }
        }

    };

    // 历史搜索POI详情搜索
    private PoiSearchHelper.PoiCallback historyPoiDetailListener = new PoiSearchHelper.PoiCallback() {

        @Override
        public void onPoiItem(PoiItem poiItem) {
            // The details screen receives the whole PoiItem. The upload starts after that screen
            // is launched and runs on its own thread.
            hideLoading();
            if (poiItem == null) {
                Toast.makeText(getApplicationContext(), "查询失败",
                        Toast.LENGTH_SHORT).show();
            } else {
                Bundle bundle = new Bundle();
                bundle.putParcelable("poiItem", poiItem);
                Intent intent = new Intent(getApplicationContext(), PlaceDetailsActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);

                uploadPoi(poiItem.getTitle(), poiItem.getLatLonPoint().getLatitude() + "",
                        poiItem.getLatLonPoint().getLongitude() + "");
            }
        }

        // Single-item lookups deliver only through onPoiItem, so this list callback has nothing to
        // handle.
        @Override
        public void onPoiList(List<PoiItem> poiItems) {

        }
    };

    // 路线规划Poi搜索
    private PoiSearchHelper.PoiCallback setPlacePoiListener = new PoiSearchHelper.PoiCallback() {

        @Override
        public void onPoiItem(PoiItem poiItem) {
            hideLoading();
            if (poiItem == null) {
                Toast.makeText(getApplicationContext(), "查询失败",
                        Toast.LENGTH_SHORT).show();
            } else {
                // A searched place goes to route planning with its coordinates, the same way the
                // home and company points do.
                PlaceChooseActivity.this.startRoutePlan(3,
                        poiItem.getLatLonPoint().getLatitude(), poiItem
                        .getLatLonPoint()
                                .getLongitude());

                uploadPoi(poiItem.getTitle(), poiItem.getLatLonPoint().getLatitude() + "",
                        poiItem.getLatLonPoint().getLongitude() + "");
            }
        }

        @Override
        public void onPoiList(List<PoiItem> poiItems) {

        }
    };

    // 语音指令完成回调
    private class FinishCallback implements TextHandler {
        /**
         * finish() runs inside the voice callback, so any exception it throws is logged here
         * instead of reaching the command handler.
         */
        @Override
        public void handle(String text) {
            try {
                finish();
            } catch (Exception e) {
                LogUtils.logException(e);
            }
        }
    }

}
