package com.amap.api.services.help;

import com.amap.api.services.core.LatLonPoint;

/**
 * Stand-in for the AMap (Gaode) search SDK: one suggested place, with its name, place id and point.
 */
public class Tip {
    private String name;
    private String poiID;
    private LatLonPoint point;

    Tip(String name, String poiID, LatLonPoint point) {
        this.name = name;
        this.poiID = poiID;
        this.point = point;
    }

    public String getName() {
        return name;
    }

    public String getPoiID() {
        return poiID;
    }

    public LatLonPoint getPoint() {
        return point;
    }

    @Override
    public String toString() {
        return name;
    }
}
