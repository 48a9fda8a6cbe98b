/*
 * Resolves a typed place name to one map coordinate by trying three AMap lookups in turn.
 * requestTips stores the context, keyword and caller's callback in static fields and asks for
 * input tips. If no tip name equals the keyword exactly, PoiSearchHelper runs a text search. If no
 * POI title matches, GeocodeHelper geocodes the keyword. Each stage's listener starts the next,
 * and the final coordinate, or null with a toast, goes to onTipLatLng. All this state is static,
 * so a new requestTips during a running chain makes the rest of the old chain use the new keyword
 * and callback.
 */
package cn.com.jallatec.xiaoka.map.search;

import android.content.Context;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.map.search.GeocodeHelper.GeocodeCallback;
import cn.com.jallatec.xiaoka.map.search.PoiSearchHelper.PoiCallback;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Inputtips.InputtipsListener;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;

import java.util.ArrayList;
import java.util.List;

public class TipsHelper {

    private static TipsCallback callback;

    private static Context context;
    private static String keyword;

    public static void requestTips(Context mContext, String searchWord, TipsCallback tipsCallback) {
        context = mContext;
        keyword = searchWord;
        callback = tipsCallback;
        // The shared tipsListener reads keyword and callback as they stand when the answer
        // arrives, not as they were here.
        Inputtips inputTips = new Inputtips(context, new InputtipsQuery(searchWord, null));
        inputTips.setInputtipsListener(tipsListener);
        inputTips.requestInputtipsAsyn();
    }


    // 输入提示未命中关键字时改用POI搜索
    private static InputtipsListener tipsListener = new InputtipsListener() {
        @Override
        public void onGetInputtips(List<Tip> tipList, int rCode) {
            if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                List<String> listString = new ArrayList<String>();
                // Names are collected so that indexOf can find the tip whose name equals the
                // keyword exactly. With names ["Park Rd", "Park"] and keyword "Park", index 1 is
                // used. For duplicate names, the first one wins.
                for (int i = 0; i < tipList.size(); i++) {
                    listString.add(tipList.get(i).getName());
                }
                LogUtils.debug("TIPS查询结果======" + listString.toString());
                if (listString.contains(keyword)) {
                    // Any exception while building the coordinate from the tip drops to the POI
                    // search instead of ending the request.
                    try {
                        Tip tip = tipList.get(listString.indexOf(keyword));
                        LatLng destination = new LatLng(tip.getPoint().getLatitude(), tip.getPoint().getLongitude());
                        callback.onTipLatLng(destination);
                    } catch (Exception e) {
                        PoiSearchHelper.searchPoi(context, PoiSearchHelper.TEXT_SEARCH, keyword, poiCallback);
                    }
                } else {
                    PoiSearchHelper.searchPoi(context, PoiSearchHelper.TEXT_SEARCH, keyword, poiCallback);
                }
            } else {
                // A failed tips request also falls through to the POI search, so this stage never
                // ends the chain without an answer.
                PoiSearchHelper.searchPoi(context, PoiSearchHelper.TEXT_SEARCH, keyword, poiCallback);
            }
        }
    };

    // POI搜索未命中关键字时改用地理编码
    private static PoiCallback poiCallback = new PoiCallback() {
        // Left empty because this class only starts TEXT_SEARCH, which answers onPoiList.
        @Override
        public void onPoiItem(PoiItem poiItem) {

        }

        @Override
        public void onPoiList(List<PoiItem> poiItems) {
            // Null and empty lists both go straight to geocoding. Only an exact title match, found
            // the same way as for tips, ends the chain here.
            if (poiItems != null && poiItems.size() > 0) {
                List<String> listString = new ArrayList<String>();
                for (int i = 0; i < poiItems.size(); i++) {
                    listString.add(poiItems.get(i).getTitle());
                }
                if (listString.contains(keyword)) {
                    try {
                        LatLonPoint llPoint = poiItems.get(listString.indexOf(keyword)).getLatLonPoint();
                        LatLng destination = new LatLng(llPoint.getLatitude(), llPoint.getLongitude());
                        callback.onTipLatLng(destination);
                    } catch (Exception e) {
                        GeocodeHelper.geocodeAddress(context, keyword, geocodeCallback);
                    }
                } else {
                    GeocodeHelper.geocodeAddress(context, keyword, geocodeCallback);
                }

            } else {
                GeocodeHelper.geocodeAddress(context, keyword, geocodeCallback);
            }
        }
    };

    /**
     * 地址编码结果
     */
    private static GeocodeCallback geocodeCallback = new GeocodeCallback() {


        @Override
        public void onLatLonPoint(LatLonPoint llPoint) {
            // A latitude of exactly 0 counts as no result. For example, the point (0.0, 116.4) is
            // reported as null with the toast.
            if (llPoint != null && llPoint.getLatitude() != 0
                    && llPoint.getLatitude() != 0) {
                try {
                    LatLng destination = new LatLng(llPoint.getLatitude(), llPoint.getLongitude());
                    LogUtils.debug("Encode查询结果======" + destination.toString());
                    callback.onTipLatLng(destination);
                } catch (Exception e) {
                    callback.onTipLatLng(null);
                    Toast.makeText(context, "地点解析失败", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Null always comes with this toast. When GeocodeHelper had no current location,
                // it has already shown its own toast, so two appear.
                callback.onTipLatLng(null);
                Toast.makeText(context, "地点解析失败", Toast.LENGTH_SHORT).show();
            }

        }

        // Left empty because only forward geocoding is requested from this class.
        @Override
        public void onRegeocodeResult(RegeocodeResult regeocodeResult) {

        }
    };


    /**
     * onTipLatLng gets one call per finished chain: a coordinate from the first stage that
     * matched, or null after the geocoding stage fails.
     */
    public interface TipsCallback {
        public void onTipLatLng(LatLng latLng);
    }
}
