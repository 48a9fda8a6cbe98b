/*
 * Wraps the AMap geocoding service in two static entry points: one turns an address string into
 * coordinates, the other turns coordinates into an address. Each call stores the caller's
 * GeoSearchResult in a shared static field, builds a fresh GeocodeSearch bound to the single
 * static listener, and starts an asynchronous query. The listener sends a forward result to
 * getRegeocodeResult and a reverse result to getGeocodeResult. It passes null whenever the
 * response code is not success or the result is empty. Because the callback is one static field,
 * whichever answer arrives goes to the callback stored by the most recent call.
 */
package cn.com.jallatec.xiaoka.map.util;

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
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

/**
 * 地理编码
 */
public class GeogEncodeUtil {

    /**
     * Set by each entry point before its request starts and read by the listener when an answer
     * arrives; it holds only one callback at a time.
     */
    private static GeoSearchResult mGeoSearchResult;

    /**
     * 地址转坐标
     *
     * @param mContext
     * @param addressInfo
     */
    public static void getLocationInfo(Context mContext, String addressInfo, GeoSearchResult geoSearchResult) {
        mGeoSearchResult = geoSearchResult;
        // Forward geocoding starts only when the location service exists and has a last fix;
        // otherwise a toast is shown and the stored callback gets no call at all.
        if (LocationServiceProvider.getLocationService() != null && LocationServiceProvider.getLocationService().getLastLocation() != null) {
            // No city is passed, so only the address text narrows the search.
            GeocodeQuery mQuery = new GeocodeQuery(addressInfo, null);// 第一个参数表示地址，第二个参数表示所查询城市，中文或者中文全拼，citycode、adcode
            GeocodeSearch mGeoSearch = new GeocodeSearch(mContext);
            mGeoSearch.setOnGeocodeSearchListener(mOnGeocodeSearchListener);
            // Returns at once; the answer arrives later through onGeocodeSearched.
            mGeoSearch.getFromLocationNameAsyn(mQuery);// 异步地理编码请求
        } else {
            Toast.makeText(mContext, "定位失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 坐标转地址（地址解析）
     *
     * @param mContext
     * @param addressCoords
     */
    public static void getLocationInfo(Context mContext, LatLonPoint addressCoords, GeoSearchResult geoSearchResult) {
        mGeoSearchResult = geoSearchResult;
        // Unlike the address search, this path has no location-service check, so a request is
        // always issued.
        RegeocodeQuery query = new RegeocodeQuery(addressCoords, 100, GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示坐标类型
        GeocodeSearch geocoderSearch = new GeocodeSearch(mContext);
        geocoderSearch.setOnGeocodeSearchListener(mOnGeocodeSearchListener);
        geocoderSearch.getFromLocationAsyn(query);
    }

    /**
     * 地址解析监听
     */
    private static GeocodeSearch.OnGeocodeSearchListener mOnGeocodeSearchListener = new GeocodeSearch.OnGeocodeSearchListener() {

        /**
         * 地址转坐标结果回调
         *
         * @param addressResult
         * @param rCode
         */
        @Override
        public void onGeocodeSearched(GeocodeResult addressResult, int rCode) {
            // Only the first returned address is used, even when several match; its LatLonPoint
            // goes to getRegeocodeResult.
            if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                if (addressResult != null && addressResult.getGeocodeAddressList() != null
                        && addressResult.getGeocodeAddressList().size() > 0) {
                    GeocodeAddress address = addressResult.getGeocodeAddressList().get(0);
                    // addressName is built only for the debug log below.
                    String addressName = "经纬度值:" + address.getLatLonPoint() + "\n位置描述:"
                            + address.getFormatAddress();
                    mGeoSearchResult.getRegeocodeResult(address.getLatLonPoint());
                    LogUtils.debug("地理编码：" + addressName);
                } else {
                    LogUtils.debug("地理编码：没有结果");
                    mGeoSearchResult.getRegeocodeResult(null);
                }
            } else {
                // An empty list and a failed response code both reach the caller as null.
                LogUtils.debug("地理编码：没有结果：" + rCode);
                mGeoSearchResult.getRegeocodeResult(null);
            }
        }

        /**
         * 坐标转地址结果回调
         *
         * @param regeocodeResult
         * @param rCode
         */
        @Override
        public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
            if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                // A success code still gives the caller null when the result, its address or its
                // formatted text is missing.
                if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
                        && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                    String addressName = regeocodeResult.getRegeocodeAddress().getFormatAddress()
                            + "附近";
                    // The whole RegeocodeResult is passed on, not just the formatted text; the
                    // appended suffix appears only in the log.
                    mGeoSearchResult.getGeocodeResult(regeocodeResult);
                    LogUtils.debug("地理编码：" + addressName);
                } else {
                    LogUtils.debug("地理编码：没有结果");
                    mGeoSearchResult.getGeocodeResult(null);
                }
            } else {
                LogUtils.debug("地理编码：没有结果：" + rCode);
                mGeoSearchResult.getGeocodeResult(null);
            }
        }
    };

    /**
     * getRegeocodeResult receives the coordinates from an address search, and getGeocodeResult
     * receives the full result of a coordinate search; either may receive null.
     */
    public interface GeoSearchResult {
        void getGeocodeResult(RegeocodeResult regeocodeResult);

        void getRegeocodeResult(LatLonPoint resultAddressCoords);
    }
}
