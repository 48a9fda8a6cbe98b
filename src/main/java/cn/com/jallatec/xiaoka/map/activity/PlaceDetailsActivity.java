/*
 * Shows one place of interest, passed in the launching intent under "poiItem", as a marker on an
 * AMap map with its title in a text view, and opens RoutePlanActivity with its coordinates when
 * the navigate button is tapped. initView builds the layout and map, reads the extra and calls
 * showPoiItem. onNewIntent clears the map and repeats the read-and-show for the new intent's
 * extra. The lifecycle overrides pass each event on to the MapView.
 */
package cn.com.jallatec.xiaoka.map.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.overlay.PoiOverlay;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PlaceDetailsActivity extends BaseActivity {

    private MapView mapView;

    private AMap aMap;

    private TextView addressText;

    private RelativeLayout naviButton;

    private PoiItem poiItem;

    /**
     * Kept as a field so onNewIntent can empty the list that backed the previous overlay.
     */
    private List<PoiItem> poiItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView(savedInstanceState);
    }

    /**
     * 初始化MapView地图
     *
     * @param savedInstanceState
     */
    private void initView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_place_details);
        showSpeechInput();
        disableSlideRight();
        setTitle2("导航");
        mapView = (MapView) findViewById(R.id.mv_place_details);
        addressText = (TextView) findViewById(R.id.tv_address);
        naviButton = (RelativeLayout) findViewById(R.id.iv_navi);
        // The MapView receives the saved state here, and only then is its map obtained.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        try {
            aMap.clear();
        } catch (Exception e) {
            LogUtils.logError("初始化地图失败", e);
            Toast.makeText(PlaceDetailsActivity.this, "初始化地图失败", Toast.LENGTH_SHORT).show();
            // Returning here leaves the navigate button without a listener and poiItem null, so
            // nothing is shown.
            return;
        }
        aMap.getUiSettings().setZoomControlsEnabled(false);
        naviButton.setOnClickListener(naviClickListener);
        // This is null when the extra is absent; showPoiItem and the click listener both report
        // that case with a toast instead of failing.
        poiItem = getIntent().getParcelableExtra("poiItem");
        showPoiItem();
    }

    private void showPoiItem() {
        if (null == poiItem) {
            Toast.makeText(getApplicationContext(), "位置详情加载失败", Toast.LENGTH_SHORT).show();
        } else {
            // 更新目的地
            addressText.setText(poiItem.getTitle());
            // 添加终点画点
            poiItems = new ArrayList<PoiItem>();
            poiItems.add(poiItem);
            // The overlay is built from a one-element list, so zoomToSpan fits the camera around
            // that single marker.
            PoiOverlay poiOverlay = new PoiOverlay(aMap, poiItems);
            poiOverlay.removeFromMap();
            poiOverlay.addToMap();
            poiOverlay.zoomToSpan();
        }
    }

    private View.OnClickListener naviClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (null == poiItem) {
                Toast.makeText(getApplicationContext(), "位置详情加载失败", Toast.LENGTH_SHORT).show();
            } else {
                Bundle bundle = new Bundle();
                // The same key now carries a LatLng rather than a PoiItem, so RoutePlanActivity
                // must read it as a LatLng.
                bundle.putParcelable("poiItem",
                        new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint()
                                .getLongitude()));
                Intent intent = new Intent(getApplicationContext(), RoutePlanActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The old marker and list are dropped before the new extra is read, so a missing extra
        // leaves an empty map and the failure toast.
        aMap.clear();
        poiItem = null;
        if (null != poiItems) {
            poiItems.clear();
        }
        poiItem = intent.getParcelableExtra("poiItem");
        showPoiItem();
    }

    @Override
    protected void onResume() {
        super.onResume();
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

}
