/*
 * Lets the user choose a home or company quick address on an AMap map and saves it. A point can be
 * chosen three ways: tapping the map, which is reverse geocoded; picking an input tip as text is
 * typed; or picking a result of a keyword POI search. The shared fields address and selectedLatLng
 * hold the current choice, and each path overwrites them. They start as the last known location
 * when one exists. Confirming writes the choice through SpHelper, starts a background upload and
 * closes the page. The MapView receives each lifecycle call the activity gets.
 */
package cn.com.jallatec.xiaoka.map.activity;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.map.adapter.PoiListAdapter;
import cn.com.jallatec.xiaoka.map.search.GeocodeHelper;
import cn.com.jallatec.xiaoka.map.search.PoiSearchHelper;
import cn.com.jallatec.xiaoka.map.service.LocationServiceProvider;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.SettingRequest;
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
import com.amap.api.maps.overlay.PoiOverlay;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;

import java.util.ArrayList;
import java.util.List;

public class SettingPlaceActivity extends BaseActivity {
    // 地图参数
    private MapView mapView;
    /**
     * Obtained from mapView only after mapView.onCreate has run; every marker, overlay and camera
     * move goes through it.
     */
    private AMap aMap;
    /**
     * Last fix from the location service, or null when none was available at start; tip selection
     * refuses to look up details while it is null.
     */
    private AMapLocation location;
    private Marker locationMarker; // 定位位置
    /**
     * Created in initView with an icon but no position, and moved only by map taps, so it can stay
     * at an old tap while a POI choice is selected.
     */
    private Marker placeMarker; // 选点位置

    // 页面参数
    private String flag; // 家或者公司
    private EditText addressInput;
    private TextView addressInfo;
    private TextView addButton;
    private ListView resultList;

    // 选择的信息
    private String address; // 选择的地址
    /**
     * Read by the confirm button; it stays null when there was no location fix and nothing has
     * been picked since.
     */
    private LatLng selectedLatLng; // 选择的坐标
    /**
     * Written on each map tap and read later inside the reverse geocode callback, so the stored
     * selection comes from this field rather than from the geocode result.
     */
    private LatLonPoint lastPoint; // 上次选择的地址
    /**
     * Kept so the next POI detail result can remove the previous overlay, which leaves at most one
     * such overlay on the map.
     */
    private PoiOverlay lastPoiOverlay; // 上次添加的POI图层

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView(savedInstanceState);
    }

    private void initView(final Bundle savedInstanceState) {
        flag = getIntent().getStringExtra("flag");
        showTopBar();
        disableSlideRight();

        // With any other flag value the title is left unset.
        if ("gohome".equals(flag)) {
            setTitle2("家");
        } else if ("gocompany".equals(flag)) {
            setTitle2("公司");
        }
        setContentView(R.layout.activity_setting_place);
        mapView = (MapView) findViewById(R.id.mv_place_setting);

        addressInput = (EditText) findViewById(R.id.actv_search_address);
        addressInfo = (TextView) findViewById(R.id.tv_address_info);
        addButton = (TextView) findViewById(R.id.tv_add_btn);
        resultList = (ListView) findViewById(R.id.lv_search_data);

        // The MapView must get onCreate with the saved state before getMap is used, as the AMap
        // MapView requires.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();

        // If clearing fails, initView returns before the markers and listeners are set up, so the
        // page shows no working controls.
        try {
            aMap.clear();
        } catch (Exception e) {
            LogUtils.logError("初始化地图失败", e);
            Toast.makeText(SettingPlaceActivity.this, "初始化地图失败", Toast.LENGTH_SHORT).show();
            return;
        }

        // 添加选点Marker
        placeMarker = aMap.addMarker(new MarkerOptions().icon(
                BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
                        getResources(), R.mipmap.icon_marker))));

        aMap.getUiSettings().setZoomControlsEnabled(false);

        // Listeners are attached only after aMap exists, because mapClickListener and
        // poiDetailCallback both use it.
        addButton.setOnClickListener(confirmClickListener);
        addressInput.addTextChangedListener(textWatcher);
        addressInput.setOnEditorActionListener(editorActionListener);
        aMap.setOnMapClickListener(mapClickListener);// 对amap添加点击地图事件监听器
        resultList.setOnTouchListener(listTouchListener);

        // 定位
        if (LocationServiceProvider.getLocationService() != null
                && LocationServiceProvider.getLocationService().getLastLocation() != null) {
            location = LocationServiceProvider.getLocationService().getLastLocation();
            addressInfo.setText(
                    location.getCity() + location.getDistrict() + location.getStreet() + location.getStreetNum());

            locationMarker = aMap.addMarker(new MarkerOptions().icon(
                    BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
                            getResources(), R.mipmap.location_marker))));
            locationMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
            // Two separate camera moves: the first sets zoom level 17, and the second centres the
            // camera on the fix without changing the zoom.
            aMap.moveCamera(CameraUpdateFactory.zoomTo(17.0f));// 设置amap当前界面显示的缩放级别
            aMap.moveCamera(CameraUpdateFactory.changeLatLng(
                    new LatLng(location.getLatitude(), location.getLongitude())));// 设置当前的坐标显示在屏幕中央
            // Seeds the selection with the current position so that confirming without any pick
            // saves where the user is.
            selectedLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            address = location.getCity() + location.getDistrict() + location.getStreet() + location.getStreetNum();
        } else {
            Toast.makeText(getApplicationContext(), "定位失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 保存设置的快捷地址
     */
    private void saveQuickAddress(final String tipAddr, final String address, final String latitude, final String longitude) {
        // The upload runs off the main thread because SettingRequest.setQuickAddress returns its
        // result synchronously, and the activity may already have finished by the time it returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = SettingRequest.setQuickAddress(tipAddr, address,
                        latitude, longitude);
                // Only the exact string "0" counts as success; null, empty or any other reply
                // shows the failure toast, and the values already written by confirm are not
                // removed.
                if (!StringUtil.isEmpty(result) && result.equals("0")) {
                    if ("家".equals(tipAddr)) {
                        SpHelper.putString(getApplicationContext(), "quick_address", "gohomelatitude", latitude);
                        SpHelper.putString(getApplicationContext(), "quick_address", "gohomelongitude", longitude);
                        // Reads the activity's address field when this line runs, not the address
                        // parameter, so the stored text is whatever that field holds at that
                        // moment.
                        SpHelper.putString(getApplicationContext(), "quick_address", "homeAddr",
                                SettingPlaceActivity.this.address);
                    } else if ("公司".equals(tipAddr)) {
                        SpHelper.putString(getApplicationContext(), "quick_address", "gocompanylatitude", latitude);
                        SpHelper.putString(getApplicationContext(), "quick_address", "gocompanylongitude", longitude);
                        SpHelper.putString(getApplicationContext(), "quick_address", "companyAddr",
                                SettingPlaceActivity.this.address);
                    }
                    LogUtils.debug("设置成功");
                } else {
                    // Toast 只能在主线程显示
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "设置失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lifecycle forwarding: each callback is passed to mapView so the map pauses, resumes,
        // saves state and releases itself in step with the activity.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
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
    }

    private View.OnTouchListener listTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false leaves the touch unconsumed, so the list still scrolls and receives
            // clicks after the keyboard is hidden.
            hideKeyboard(addressInput);
            return false;
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            hideKeyboard(addressInput);
            LogUtils.debug("POI多点查询");
            // Blank text starts no search, but the action is still consumed by returning true.
            if (!StringUtil.isEmpty(addressInput.getText().toString())) {
                showLoading();
                // Keyword search: "2" and the typed text are passed to PoiSearchHelper, and
                // results arrive in poiSearchCallback.
                PoiSearchHelper.searchPoi(getApplicationContext(), "2", addressInput.getText().toString(),
                        poiSearchCallback);
            }
            return true;
        }
    };

    private PoiSearchHelper.PoiCallback poiSearchCallback = new PoiSearchHelper.PoiCallback() {
        @Override
        public void onPoiItem(PoiItem poi) {
        }

        @Override
        public void onPoiList(List<PoiItem> list) {
            hideLoading();
            // null means the query failed; an empty list changes nothing, so the previous results
            // and adapter stay on screen.
            if (list == null) {
                Toast.makeText(getApplicationContext(), "查询失败", Toast.LENGTH_SHORT).show();
            } else if (list != null && list.size() > 0) {
                resultList.setVisibility(View.VISIBLE);
                List<String> poiItems = new ArrayList<String>();
                for (PoiItem poi : list) {
                    // Each row is encoded as "title,poiId", the same shape the input tips use, so
                    // one adapter and one tipSelectListener serve both lists.
                    poiItems.add(poi.getTitle() + "," + poi.getPoiId());
                }
                PoiListAdapter poiAdapter = new PoiListAdapter(getApplicationContext(), poiItems, 3,
                        tipSelectListener);
                resultList.setAdapter(poiAdapter);
                poiAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * 点击地图上一点，设置当前点位置
     */
    private AMap.OnMapClickListener mapClickListener = new AMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng latLng) {
            placeMarker.setPosition(latLng);
            lastPoint = new LatLonPoint(latLng.latitude, latLng.longitude);
            // Asynchronous; the result is handled by regeocodeCallback, which reads lastPoint
            // again rather than receiving the tapped point.
            GeocodeHelper.regeocodeLocation(getApplicationContext(), lastPoint, regeocodeCallback);
        }
    };

    private GeocodeHelper.GeocodeCallback regeocodeCallback = new GeocodeHelper.GeocodeCallback() {
        @Override
        public void onRegeocodeResult(RegeocodeResult regeocodeResult) {
            if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null) {
                address = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                // The selection changes only on success. For example, if a tap at A resolves and a
                // later tap at B fails, the marker sits at B but confirm saves A.
                selectedLatLng = new LatLng(lastPoint.getLatitude(), lastPoint.getLongitude());
                if (StringUtil.isEmpty(address)) {
                    // An empty formatted address is replaced by a placeholder, so confirm never
                    // stores an empty address after a successful geocode.
                    address = "未知地点";
                }
                addressInfo.setText(address);
            } else {
                Toast.makeText(getApplicationContext(), "地点解析失败", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onLatLonPoint(LatLonPoint latLonPoint) {
        }
    };

    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null selection, or a latitude of exactly 0.0, shows the failure toast and closes
            // the page without saving anything.
            if (selectedLatLng == null || selectedLatLng.latitude == 0.0d || selectedLatLng.latitude == 0.0d) {
                Toast.makeText(SettingPlaceActivity.this, "快捷地点选择失败", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // Values are written locally first, and the upload is started without waiting,
                // since finish follows immediately.
                if ("gohome".equals(flag)) {
                    SpHelper.putString(getApplicationContext(), "quick_address", "gohomelatitude",
                            selectedLatLng.latitude + "");
                    SpHelper.putString(getApplicationContext(), "quick_address", "gohomelongitude",
                            selectedLatLng.longitude + "");
                    SpHelper.putString(getApplicationContext(), "quick_address", "homeAddr", address);
                    // The label "家" or "公司" is both sent to the server and used inside
                    // saveQuickAddress to choose which keys to rewrite on success.
                    saveQuickAddress("家", address, selectedLatLng.latitude + "", selectedLatLng.longitude + "");
                } else if ("gocompany".equals(flag)) {
                    SpHelper.putString(getApplicationContext(), "quick_address", "gocompanylatitude",
                            selectedLatLng.latitude + "");
                    SpHelper.putString(getApplicationContext(), "quick_address", "gocompanylongitude",
                            selectedLatLng.longitude + "");
                    SpHelper.putString(getApplicationContext(), "quick_address", "companyAddr", address);
                    saveQuickAddress("公司", address, selectedLatLng.latitude + "", selectedLatLng.longitude + "");
                }
                finish();
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Input is trimmed, so text made only of spaces hides the list instead of querying.
            String newText = s.toString().trim();
            if (!StringUtil.isEmpty(newText)) {
                // A new Inputtips request is sent for every non-blank change; the null city
                // argument leaves the query without a city.
                Inputtips inputTips = new Inputtips(getApplicationContext(), new InputtipsQuery(newText, null));
                inputTips.setInputtipsListener(inputtipsListener);
                inputTips.requestInputtipsAsyn();
                resultList.setVisibility(View.VISIBLE);
            } else {
                resultList.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private Inputtips.InputtipsListener inputtipsListener = new Inputtips.InputtipsListener() {
        @Override
        public void onGetInputtips(List<Tip> list, int rCode) {
            // 1000 is the AMap search success code; on success the list is assumed non-null. Any
            // other code is shown to the user as a raw number.
            if (rCode == 1000) {
                List<String> listString = new ArrayList<String>();
                for (int i = 0; i < list.size(); i++) {
                    listString.add(list.get(i).getName() + "," + list.get(i).getPoiID());
                }
                // Builds a new adapter on each response, replacing the earlier rows. Visibility is
                // left alone, so a list already hidden by a selection stays hidden.
                PoiListAdapter poiAdapter = new PoiListAdapter(getApplicationContext(), listString, 3,
                        tipSelectListener);
                resultList.setAdapter(poiAdapter);
                poiAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(getApplicationContext(), String.valueOf(rCode), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * 填充地址到输入框并记录经纬度
     */
    private PoiListAdapter.HistoryItemListener tipSelectListener = new PoiListAdapter.HistoryItemListener() {
        @Override
        public void onItemSelected(String name, String poiId) {
            // setText fires textWatcher at once, which makes the list visible and sends a new tip
            // request, so hiding the list must come after this line.
            addressInput.setText(name);
            resultList.setVisibility(View.INVISIBLE);

            // The detail lookup below does not use location, but it only runs when a fix exists.
            if (location == null) {
                Toast.makeText(getApplicationContext(), "定位失败", Toast.LENGTH_SHORT).show();
            } else {
                showLoading();
                // Looks up one POI by the id taken from the selected row, passing "1"; the answer
                // arrives in poiDetailCallback.onPoiItem.
                PoiSearchHelper.searchPoi(getApplicationContext(), "1", poiId, poiDetailCallback);
            }
        }

        @Override
        public void onItemAction(String name, String poiId) {
        }
    };

    private PoiSearchHelper.PoiCallback poiDetailCallback = new PoiSearchHelper.PoiCallback() {
        @Override
        public void onPoiItem(PoiItem poi) {
            hideLoading();
            if (poi == null) {
                Toast.makeText(getApplicationContext(), "查询失败", Toast.LENGTH_SHORT).show();
            } else {
                List<PoiItem> poiItems = new ArrayList<PoiItem>();
                poiItems.add(poi);
                // Removes the previous overlay before adding the new one, so repeated selections
                // do not pile up markers.
                if (lastPoiOverlay != null) {
                    lastPoiOverlay.removeFromMap();
                }
                PoiOverlay poiOverlay = new PoiOverlay(aMap, poiItems);
                lastPoiOverlay = poiOverlay;
                poiOverlay.addToMap();
                // Moves the camera so the new overlay fits on screen; placeMarker is not moved.
                poiOverlay.zoomToSpan();

                hideLoading();
                // The label shows only the POI title, while the saved address below also has the
                // city and district names in front.
                addressInfo.setText(poi.getTitle());

                LatLng latLng = new LatLng(poi.getLatLonPoint().getLatitude(), poi.getLatLonPoint().getLongitude());
                // The parts are joined with no separator, so a city "A", district "B" and title
                // "C" are saved as "ABC".
                address = poi.getCityName() + poi.getAdName() + poi.getTitle();
                selectedLatLng = latLng;
            }
        }

        @Override
        public void onPoiList(List<PoiItem> list) {
        }
    };
}
