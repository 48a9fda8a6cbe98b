package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap (Gaode) map SDK: the points and colour of a new line on the map.
 */
public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<LatLng>();
    private int color = 0xFF3A8EE6;

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }
}
