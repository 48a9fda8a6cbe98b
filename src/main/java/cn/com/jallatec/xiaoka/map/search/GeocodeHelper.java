/*
 * Wraps AMap forward and reverse geocoding behind one static callback. geocodeAddress turns an
 * address string into a coordinate, and regeocodeLocation turns a coordinate into an address
 * result. Each call stores the caller's GeocodeCallback in a shared static field, starts an
 * asynchronous GeocodeSearch wired to the shared listener, and returns at once. The listener later
 * answers through whichever callback was stored last, so only the most recent request of either
 * kind is sure to reach its own caller. Any failure is reported as null.
 */
package cn.com.jallatec.xiaoka.map.search;

import android.content.Context;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.map.service.LocationServiceProvider;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

public class GeocodeHelper {

    private static GeocodeCallback callback;


    public static void geocodeAddress(Context context, String address, GeocodeCallback geocodeCallback) {
        // Stored before the location check so that the early null answer below also reaches this
        // caller.
        callback = geocodeCallback;
        // Without a current location the search is skipped and the callback answers null.
        if (LocationServiceProvider.getLocationService() == null || LocationServiceProvider.getLocationService().getLastLocation() == null) {
            Toast.makeText(context, "定位失败", Toast.LENGTH_SHORT).show();
            callback.onLatLonPoint(null);
            return;
        }
        GeocodeQuery query = new GeocodeQuery(address, null);
        GeocodeSearch geocodeSearch = new GeocodeSearch(context);
        geocodeSearch.setOnGeocodeSearchListener(listener);
        geocodeSearch.getFromLocationNameAsyn(query);
    }


    public static void regeocodeLocation(Context context, LatLonPoint llPoint, GeocodeCallback geocodeCallback) {
        callback = geocodeCallback;

        // Searches within 100 metres of the point, with the point read in AMap's own coordinate
        // system.
        RegeocodeQuery query = new RegeocodeQuery(llPoint, 100, GeocodeSearch.AMAP);
        GeocodeSearch geocodeSearch = new GeocodeSearch(context);
        geocodeSearch.setOnGeocodeSearchListener(listener);
        geocodeSearch.getFromLocationAsyn(query);
    }


    /**
     * Shared by every GeocodeSearch this class creates. It reads the static callback when a result
     * arrives, not when the search started.
     */
    private static OnGeocodeSearchListener listener = new OnGeocodeSearchListener() {

        /**
         * 地理编码查询回调
         */
        @Override
        public void onGeocodeSearched(GeocodeResult result, int rCode) {
            if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                // Only the first match is used. For example, with three candidate addresses,
                // entries 1 and 2 are ignored.
                if (result != null && result.getGeocodeAddressList() != null
                        && result.getGeocodeAddressList().size() > 0) {
                    GeocodeAddress address = result.getGeocodeAddressList().get(0);
                    // addressName is built only for the debug log below and is not passed to the
                    // callback.
                    String addressName = "经纬度值:" + address.getLatLonPoint() + "\n位置描述:"
                            + address.getFormatAddress();
                    callback.onLatLonPoint(address.getLatLonPoint());
                    LogUtils.debug("地理编码：" + addressName);
                } else {
                    LogUtils.debug("地理编码：" + "没有结果");
                    callback.onLatLonPoint(null);
                }

            } else {
                LogUtils.debug("地理编码：" + "没有结果：" + rCode);
                callback.onLatLonPoint(null);
            }

        }

        /**
         * 逆地理编码查询回调
         */
        @Override
        public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
            if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                // A reverse result counts only if it carries a formatted address. The whole
                // RegeocodeResult, not just that string, is handed on.
                if (result != null && result.getRegeocodeAddress() != null
                        && result.getRegeocodeAddress().getFormatAddress() != null) {
                    String addressName = result.getRegeocodeAddress().getFormatAddress()
                            + "附近";
                    callback.onRegeocodeResult(result);
                    LogUtils.debug("地理编码：" + addressName);
                } else {
                    LogUtils.debug("地理编码：" + "没有结果");
                    callback.onRegeocodeResult(null);
                }
            } else {
                LogUtils.debug("地理编码：" + "没有结果：" + rCode);
                callback.onRegeocodeResult(null);
            }
        }
    };


    /**
     * A forward lookup answers only onLatLonPoint and a reverse lookup answers only
     * onRegeocodeResult, so an implementation may leave the other method empty.
     */
    public interface GeocodeCallback {
        public void onLatLonPoint(LatLonPoint llPoint);

        public void onRegeocodeResult(RegeocodeResult regeocodeResult);
    }
}
