package com.amap.api.maps.model;

import java.util.List;

/**
 * Stand-in for the AMap (Gaode) map SDK: a line drawn on the map, more or less see-through.
 */
public final class Polyline {
    private final PolylineOptions options;
    private float transparency;
    private final Runnable onChange;

    public Polyline(PolylineOptions options, Runnable onChange) {
        this.options = options;
        this.onChange = onChange;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public int getColor() {
        return options.getColor();
    }

    /** 0 is opaque, 1 fully see-through. */
    public void setTransparency(float transparency) {
        this.transparency = transparency;
        onChange.run();
    }

    public float getTransparency() {
        return transparency;
    }
}
