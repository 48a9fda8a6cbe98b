package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/**
 * Stand-in for the AMap (Gaode) search SDK: a point to reverse geocode. The stand-in takes the
 * nearest place of its list, whatever radius and kind of coordinates are asked.
 */
public class RegeocodeQuery {
    private LatLonPoint point;

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
    }

    public LatLonPoint getPoint() {
        return point;
    }
}
