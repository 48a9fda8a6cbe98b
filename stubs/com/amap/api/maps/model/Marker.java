package com.amap.api.maps.model;

/**
 * Stand-in for the AMap (Gaode) map SDK: a marker on the map. Without a position it is not drawn.
 */
public final class Marker {
    private final BitmapDescriptor icon;
    private LatLng position;
    private final Runnable onChange;

    public Marker(MarkerOptions options, Runnable onChange) {
        this.icon = options.getIcon();
        this.position = options.getPosition();
        this.onChange = onChange;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        onChange.run();
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
