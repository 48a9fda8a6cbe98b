package com.amap.api.maps.model;

/**
 * Stand-in for the AMap (Gaode) map SDK: how a new marker looks and where it stands.
 */
public final class MarkerOptions {
    private BitmapDescriptor icon;
    private LatLng position;

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public LatLng getPosition() {
        return position;
    }
}
