package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PlaceList;
import com.amap.api.services.core.PoiItem;

/**
 * Stand-in for the AMap (Gaode) location SDK's client, which reads the device's GPS, Wi-Fi and
 * cell towers. This one reads the position a run gives in the system property "amap.location"
 * ("latitude,longitude", read again at each fix) and reports it on the main thread, once or at
 * the option's interval. The address parts come from the nearest place of the stand-in's place
 * list. Without the property every fix fails with error code 12.
 */
public class AMapLocationClient {
    public static final String LOCATION_PROPERTY = "amap.location";
    static final int ERROR_NO_FIX = 12;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    private final Runnable locate = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            AMapLocationListener target = listener;
            if (target != null) {
                target.onLocationChanged(currentFix(option.isNeedAddress()));
            }
            if (option.isOnceLocation()) {
                started = false;
            } else {
                handler.postDelayed(this, Math.max(1000, option.getInterval()));
            }
        }
    };

    public AMapLocationClient(Context context) {
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** (Re)starts the fixes: a client kept in a static is started again by each new screen. */
    public void startLocation() {
        started = true;
        handler.removeCallbacks(locate);
        handler.post(locate);
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacks(locate);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    /** The fix the run's setting gives now; a failed fix when there is none. */
    static AMapLocation currentFix(boolean needAddress) {
        AMapLocation location = new AMapLocation("gps");
        String value = System.getProperty(LOCATION_PROPERTY);
        String[] parts = value == null ? new String[0] : value.split(",");
        try {
            location.setLatitude(Double.parseDouble(parts[0].trim()));
            location.setLongitude(Double.parseDouble(parts[1].trim()));
        } catch (RuntimeException e) {
            location.setErrorCode(ERROR_NO_FIX);
            location.setErrorInfo("no position given in " + LOCATION_PROPERTY);
            return location;
        }
        location.setTime(System.currentTimeMillis());
        location.setAccuracy(10);
        PoiItem near = needAddress ? PlaceList.nearest(location.getLatitude(), location.getLongitude()) : null;
        if (near != null) {
            location.setAddress(near.getCityName(), near.getAdName(), near.getSnippet(), "");
        }
        return location;
    }
}
