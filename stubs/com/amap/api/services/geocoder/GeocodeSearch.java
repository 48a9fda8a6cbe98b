package com.amap.api.services.geocoder;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceList;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap (Gaode) search SDK's geocoder, which asks the vendor's servers. This one
 * answers from the stand-in's place list (PlaceList), later on the main thread like the SDK.
 */
public class GeocodeSearch {
    public static final String AMAP = "autonavi";

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /** Address to point: the place or area the address names. */
    public void getFromLocationNameAsyn(final GeocodeQuery query) {
        PlaceList.post(new Runnable() {
            @Override
            public void run() {
                List<GeocodeAddress> list = new ArrayList<GeocodeAddress>();
                double[] point = PlaceList.locate(query.getLocationName());
                if (point != null) {
                    PoiItem near = PlaceList.nearest(point[0], point[1]);
                    list.add(new GeocodeAddress(new LatLonPoint(point[0], point[1]),
                            near != null ? PlaceList.region(near) + query.getLocationName() : query.getLocationName()));
                }
                if (listener != null) {
                    listener.onGeocodeSearched(new GeocodeResult(list), AMapException.CODE_AMAP_SUCCESS);
                }
            }
        });
    }

    /** Point to address: the street address of the nearest place. */
    public void getFromLocationAsyn(final RegeocodeQuery query) {
        PlaceList.post(new Runnable() {
            @Override
            public void run() {
                LatLonPoint p = query.getPoint();
                PoiItem near = p == null ? null : PlaceList.nearest(p.getLatitude(), p.getLongitude());
                RegeocodeAddress address = near == null ? new RegeocodeAddress(null, null, null)
                        : new RegeocodeAddress(PlaceList.fullAddress(near), near.getProvinceName(), near.getCityName());
                if (listener != null) {
                    listener.onRegeocodeSearched(new RegeocodeResult(address), AMapException.CODE_AMAP_SUCCESS);
                }
            }
        });
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }
}
