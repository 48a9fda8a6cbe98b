package com.amap.api.location;

/**
 * Stand-in for the AMap (Gaode) location SDK: told each fix (or failure) of a location client.
 */
public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
