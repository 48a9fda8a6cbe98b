/*
 * Runs continuous device positioning through one AMap location client held statically for the
 * whole process. startLocation configures that client for repeating high-accuracy fixes with
 * address data, attaches a listener that forwards each fix to the caller, and starts it.
 * stopLocation halts the same client.
 */
package cn.com.jallatec.xiaoka.map.search;

import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode;
import com.amap.api.location.AMapLocationListener;

public class LocationHelper {

    private static AMapLocationClientOption clientOption = new AMapLocationClientOption();
    /**
     * Built once when the class loads, with the application context, so it is not bound to any
     * single activity.
     */
    private static AMapLocationClient client = new AMapLocationClient(BaseApplication.getAppContext());


    public static void startLocation(final LocationCallback callback) {
        // 高精度定位模式
        clientOption.setLocationMode(AMapLocationMode.Hight_Accuracy);
        // 设置返回地址信息
        clientOption.setNeedAddress(true);
        // 设置是否只定位一次
        clientOption.setOnceLocation(false);
        // 设置是否强制刷新WIFI
        clientOption.setWifiActiveScan(true);
        // 设置是否允许模拟位置，不允许模拟位置
        clientOption.setMockEnable(false);
        // 设置定位间隔,单位毫秒
        clientOption.setInterval(1000);
        // The options must be applied before client.startLocation at the end. The option object is
        // static, so every call reapplies the same values.
        client.setLocationOption(clientOption);
        client.setLocationListener(new AMapLocationListener() {

            @Override
            public void onLocationChanged(AMapLocation location) {
                // An error code of 0 means a valid fix. Any other code reaches the caller as null
                // and is logged, once per failed attempt.
                if (location.getErrorCode() == 0) {
                    callback.onLocation(location);
                } else {
                    callback.onLocation(null);
                    LogUtils.error("location Error, ErrCode:"
                            + location.getErrorCode() + ", errInfo:"
                            + location.getErrorInfo());
                }
            }
        });
        client.startLocation();
    }

    /**
     * Stops the fixes started by {@link #startLocation}; the client stays reusable for a later start.
     */
    public static void stopLocation() {
        client.stopLocation();
    }


    /**
     * Called on every fix, about once every 1000 ms while running, not just once. It may receive
     * null.
     */
    public interface LocationCallback {
        public void onLocation(AMapLocation location);
    }
}
