package com.amap.api.services.geocoder;

/**
 * Stand-in for the AMap (Gaode) search SDK: the answer of a reverse geocoding query.
 */
public class RegeocodeResult {
    private RegeocodeAddress regeocodeAddress;

    RegeocodeResult(RegeocodeAddress regeocodeAddress) {
        this.regeocodeAddress = regeocodeAddress;
    }

    public RegeocodeAddress getRegeocodeAddress() {
        return regeocodeAddress;
    }
}
