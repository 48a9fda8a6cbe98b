/*
 * Resolves a place name to a LatLng by trying three AMap searches in turn and reporting the first
 * exact name match to a CoordsCallback. Input tips are tried first. When that request fails, no
 * tip name equals the address, or the matching tip cannot yield a point, a keyword POI search
 * runs. When that also finds no title equal to the address, forward geocoding through
 * GeogEncodeUtil takes over. The address, context and callback live in static fields that every
 * stage reads, so a new getCoords call redirects any search still running. If GeogEncodeUtil skips
 * its search for lack of a location fix, the callback is never called.
 */
package cn.com.jallatec.xiaoka.map.util;

import android.content.Context;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.util.LogUtils;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;

import java.util.ArrayList;
import java.util.List;

/**
 * 根据地点获取坐标
 *
 */
public class PlaceDecodeUtil {

    private static CoordsCallback mCoordsCallback;
    /**
     * Holds the application context, which later stages pass to the POI search, the geocoder and
     * toasts.
     */
    private static Context mContext;
    private static String mAddress;

    /**
     * 根据地点获取坐标
     */
    public static void getCoords(Context context, String address, CoordsCallback coordsCallback) {
        mContext = context.getApplicationContext();
        mAddress = address;
        mCoordsCallback = coordsCallback;
        // No city is given, so tips are not tied to one city.
        InputtipsQuery inputQuery = new InputtipsQuery(address, null);
        Inputtips inputTips = new Inputtips(context, inputQuery);
        inputTips.setInputtipsListener(mInputTipsListener);
        inputTips.requestInputtipsAsyn();
    }

    private static Inputtips.InputtipsListener mInputTipsListener = new Inputtips.InputtipsListener() {
        @Override
        public void onGetInputtips(List<Tip> tipList, int rCode) {
            if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                List<String> listString = new ArrayList<String>();
                // Names are copied into a list so that contains and indexOf find an exact,
                // case-sensitive match; with duplicate names the first wins.
                for (int i = 0; i < tipList.size(); i++) {
                    listString.add(tipList.get(i).getName());
                }
                LogUtils.debug("TIPS查询结果======" + listString.toString());
                if (listString.contains(mAddress)) {
                    try {
                        // Any exception here, such as a tip without a point, falls through to the
                        // POI search.
                        Tip tip = tipList.get(listString.indexOf(mAddress));
                        LatLng latLng = new LatLng(tip.getPoint().getLatitude(), tip.getPoint().getLongitude());
                        mCoordsCallback.getCoords(latLng);
                    } catch (Exception e) {
                        // Type "2" makes PoiSearchUtil run a keyword search with the address as
                        // the query.
                        PoiSearchUtil.doSearchQuery(mContext, "2", mAddress, mPoiSearchCallBack);
                    }
                } else {
                    PoiSearchUtil.doSearchQuery(mContext, "2", mAddress, mPoiSearchCallBack);
                }
            } else {
                PoiSearchUtil.doSearchQuery(mContext, "2", mAddress, mPoiSearchCallBack);
            }
        }
    };

    /**
     * Only the list callback does work, because type "2" searches report through getPoiListResult.
     */
    private static PoiSearchUtil.PoiSearchCallBack mPoiSearchCallBack = new PoiSearchUtil.PoiSearchCallBack() {
        @Override
        public void getPoiResult(PoiItem poiItem) {

        }

        @Override
        public void getPoiListResult(List<PoiItem> poiItemList) {
            // Null covers every failure PoiSearchUtil reports, and an empty list is treated the
            // same way.
            if (poiItemList != null && poiItemList.size() > 0) {
                List<String> listString = new ArrayList<String>();
                for (int i = 0; i < poiItemList.size(); i++) {
                    listString.add(poiItemList.get(i).getTitle());
                }
                // Same exact title match as for tips: a POI found by keyword but titled
                // differently still falls through to geocoding.
                if (listString.contains(mAddress)) {
                    try {
                        PoiItem poiItem = poiItemList.get(listString.indexOf(mAddress));
                        LatLonPoint point = poiItem.getLatLonPoint();
                        LatLng latLng = new LatLng(point.getLatitude(), point.getLongitude());
                        mCoordsCallback.getCoords(latLng);
                    } catch (Exception e) {
                        GeogEncodeUtil.getLocationInfo(mContext, mAddress, MyXYGeoSearchResult);
                    }
                } else {
                    GeogEncodeUtil.getLocationInfo(mContext, mAddress, MyXYGeoSearchResult);
                }
            } else {
                GeogEncodeUtil.getLocationInfo(mContext, mAddress, MyXYGeoSearchResult);
            }
        }
    };

    /**
     * Only getRegeocodeResult does work, because GeogEncodeUtil delivers address-to-coordinate
     * answers there.
     */
    private static GeogEncodeUtil.GeoSearchResult MyXYGeoSearchResult = new GeogEncodeUtil.GeoSearchResult() {

        @Override
        public void getGeocodeResult(RegeocodeResult regeocodeResult) {

        }

        @Override
        public void getRegeocodeResult(LatLonPoint resultAddressCoords) {
            if (resultAddressCoords != null) {
                // A point whose latitude is zero counts as a failed lookup.
                if (resultAddressCoords.getLatitude() != 0 && resultAddressCoords.getLatitude() != 0) {
                    try {
                        LatLng latLng = new LatLng(resultAddressCoords.getLatitude(), resultAddressCoords.getLongitude());
                        LogUtils.debug("Encode查询结果======" + latLng.toString());
                        mCoordsCallback.getCoords(latLng);
                    } catch (Exception e) {
                        mCoordsCallback.getCoords(null);
                        Toast.makeText(mContext, "地点解析失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Each failing path both calls back with null and shows a toast, so the caller
                    // gets null rather than silence.
                    mCoordsCallback.getCoords(null);
                    Toast.makeText(mContext, "地点解析失败", Toast.LENGTH_SHORT).show();
                }
            } else {
                mCoordsCallback.getCoords(null);
                Toast.makeText(mContext, "地点解析失败", Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * getCoords receives the found coordinates, or null when the final geocoding stage fails.
     */
    public interface CoordsCallback {
        void getCoords(LatLng latLng);
    }
}
