package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/**
 * Stand-in for the AMap (Gaode) search SDK: one geocoding match, its point and its address.
 */
public class GeocodeAddress {
    private LatLonPoint latLonPoint;
    private String formatAddress;

    GeocodeAddress(LatLonPoint latLonPoint, String formatAddress) {
        this.latLonPoint = latLonPoint;
        this.formatAddress = formatAddress;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }

    public String getFormatAddress() {
        return formatAddress;
    }
}
