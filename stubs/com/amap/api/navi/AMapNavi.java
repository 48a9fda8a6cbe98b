package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.navi.enums.NaviType;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.PlaceList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AMap (Gaode) navigation SDK's navigator, whose road network lives on the
 * vendor's servers. This one plans a drive route through its points: the length is the distance
 * along the points times a road factor, the time that length at an average speed, both set by the
 * strategy (2 shortest way, 4 quickest). Answers come later on the main thread. Navigating
 * follows the stand-in location (see AMapLocationClient) and reports the start, a guidance text
 * and the arrival, once the position comes within 50 m of the destination.
 */
public class AMapNavi {
    static final int ERROR_NO_POINTS = 2;
    private static final double ARRIVED_METRES = 50;
    private static final int FIRST_ROUTE_ID = 12;

    private static AMapNavi instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapNaviListener> listeners = new ArrayList<AMapNaviListener>();
    private final Map<Integer, AMapNaviPath> routes = new HashMap<Integer, AMapNaviPath>();
    private AMapNaviPath naviPath;
    private AMapLocationClient gps;
    private boolean navigating;

    private AMapNavi(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) {
            instance = new AMapNavi(context);
        }
        return instance;
    }

    public void addAMapNaviListener(AMapNaviListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeAMapNaviListener(AMapNaviListener listener) {
        listeners.remove(listener);
    }

    /** The strategy code for the wishes given; 0 (quick, avoiding jams) when none is given. */
    public int strategyConvert(boolean avoidCongestion, boolean avoidHighway, boolean avoidCost,
                               boolean prioritiseHighway, boolean multipleRoute) {
        if (avoidHighway) {
            return 3;
        }
        if (avoidCost) {
            return 1;
        }
        if (prioritiseHighway) {
            return 20;
        }
        return avoidCongestion ? 4 : 0;
    }

    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints, final int strategy) {
        final List<NaviLatLng> points = new ArrayList<NaviLatLng>();
        if (from != null && !from.isEmpty() && to != null && !to.isEmpty()) {
            points.add(from.get(0));
            if (wayPoints != null) {
                points.addAll(wayPoints);
            }
            points.add(to.get(0));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (points.size() < 2) {
                    for (AMapNaviListener l : new ArrayList<AMapNaviListener>(listeners)) {
                        l.onCalculateRouteFailure(ERROR_NO_POINTS);
                    }
                    return;
                }
                naviPath = plan(points, strategy);
                routes.put(FIRST_ROUTE_ID + routes.size(), naviPath);
                for (AMapNaviListener l : new ArrayList<AMapNaviListener>(listeners)) {
                    l.onCalculateRouteSuccess();
                }
            }
        });
        return points.size() >= 2;
    }

    static AMapNaviPath plan(List<NaviLatLng> points, int strategy) {
        double straight = 0;
        for (int i = 1; i < points.size(); i++) {
            NaviLatLng a = points.get(i - 1), b = points.get(i);
            straight += PlaceList.distance(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
        }
        double roadFactor = strategy == 2 ? 1.2 : strategy == 4 ? 1.35 : 1.3;
        double kmPerHour = strategy == 2 ? 30 : strategy == 4 ? 45 : 38;
        double length = straight * roadFactor;
        return new AMapNaviPath(points, (int) Math.round(length), (int) Math.round(length / (kmPerHour / 3.6)), strategy);
    }

    /** The route planned last, or the one selected; null before any. */
    public AMapNaviPath getNaviPath() {
        return naviPath;
    }

    /** Makes the planned route with this id the one to navigate; false for an unknown id. */
    public boolean selectRouteId(int id) {
        AMapNaviPath path = routes.get(id);
        if (path == null) {
            return false;
        }
        naviPath = path;
        return true;
    }

    public boolean startGPS() {
        if (gps == null) {
            gps = new AMapLocationClient(context);
            AMapLocationClientOption option = new AMapLocationClientOption();
            option.setInterval(1000);
            gps.setLocationOption(option);
            gps.setLocationListener(new AMapLocationListener() {
                @Override
                public void onLocationChanged(AMapLocation location) {
                    if (navigating && location.getErrorCode() == 0) {
                        checkArrival(location);
                    }
                }
            });
        }
        gps.startLocation();
        return true;
    }

    public boolean startNavi(final int naviType) {
        if (naviPath == null) {
            return false;
        }
        navigating = true;
        final AMapNaviPath path = naviPath;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (AMapNaviListener l : new ArrayList<AMapNaviListener>(listeners)) {
                    l.onStartNavi(naviType);
                    l.onGetNavigationText(naviType, "开始导航，全程" + Math.round(path.getAllLength() / 100.0) / 10.0
                            + "公里，大约需要" + Math.max(1, path.getAllTime() / 60) + "分钟");
                }
            }
        });
        return true;
    }

    private void checkArrival(AMapLocation location) {
        NaviLatLng end = naviPath.getEndPoint();
        if (PlaceList.distance(location.getLatitude(), location.getLongitude(), end.getLatitude(), end.getLongitude()) <= ARRIVED_METRES) {
            navigating = false;
            for (AMapNaviListener l : new ArrayList<AMapNaviListener>(listeners)) {
                l.onGetNavigationText(NaviType.GPS, "已到达目的地附近，本次导航结束");
                l.onArriveDestination();
            }
        }
    }

    public void stopNavi() {
        navigating = false;
    }

    /** Ends this navigator: the next getInstance makes a new one, without routes. */
    public void destroy() {
        navigating = false;
        if (gps != null) {
            gps.onDestroy();
            gps = null;
        }
        listeners.clear();
        synchronized (AMapNavi.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

}
