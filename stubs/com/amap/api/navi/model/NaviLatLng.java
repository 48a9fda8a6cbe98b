package com.amap.api.navi.model;

/**
 * Stand-in for the AMap (Gaode) navigation SDK's route point.
 */
public class NaviLatLng {
    private double latitude;
    private double longitude;

    public NaviLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return latitude + "," + longitude;
    }
}
