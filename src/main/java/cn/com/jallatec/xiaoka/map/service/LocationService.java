package cn.com.jallatec.xiaoka.map.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.ServerRequests;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * Keeps the device's position while the app runs. The last good fix is what the map screens and
 * the egg dialogs start from. Every fix is also reported to the server (at most once a minute),
 * whose answer may bring up a hit egg or a red packet.
 */
public class LocationService extends Service {

    /** Shortest time between two reports to the server. */
    static final long UPLOAD_INTERVAL = 60 * 1000;

    private final LocationBinder binder = new LocationBinder();
    private AMapLocationClient locationClient;
    private AMapLocation lastLocation;
    private long lastUploadTime;

    @Override
    public void onCreate() {
        super.onCreate();
        LocationServiceProvider.setLocationService(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
        }
        if (LocationServiceProvider.getLocationService() == this) {
            LocationServiceProvider.setLocationService(null);
        }
    }

    /** Starts locating every few seconds; a second call changes nothing. */
    public void startLocating() {
        if (locationClient != null) {
            return;
        }
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setNeedAddress(true);
        option.setOnceLocation(false);
        option.setInterval(5000);
        locationClient = new AMapLocationClient(getApplicationContext());
        locationClient.setLocationOption(option);
        locationClient.setLocationListener(locationListener);
        locationClient.startLocation();
    }

    /** The last good fix, or null before the first one. */
    public AMapLocation getLastLocation() {
        return lastLocation;
    }

    private final AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            if (location == null || location.getErrorCode() != 0) {
                LogUtils.debug("LocationService: no fix " + (location == null ? "" : location.getErrorCode() + " " + location.getErrorInfo()));
                return;
            }
            lastLocation = location;
            long now = System.currentTimeMillis();
            if (lastUploadTime == 0 || now - lastUploadTime >= UPLOAD_INTERVAL) {
                lastUploadTime = now;
                upload(location);
            }
        }
    };

    /** The request blocks, so it runs on its own thread. */
    private void upload(final AMapLocation location) {
        final String address = location.getCity() + location.getDistrict() + location.getStreet() + location.getStreetNum();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ServerRequests.uploadLocation(String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude()),
                        location.getCity(), address);
            }
        }).start();
    }

    public class LocationBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }

        public void startLocating() {
            LocationService.this.startLocating();
        }
    }
}
