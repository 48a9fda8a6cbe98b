package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

/**
 * Stand-in for the AMap (Gaode) map SDK: one change of the map's camera (centre, zoom, tilt, or
 * a box to show whole). NaN leaves a part as it is.
 */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;
    final float zoomBy;
    final float tilt;
    final LatLngBounds bounds;

    CameraUpdate(LatLng target, float zoom, float zoomBy, float tilt, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
        this.tilt = tilt;
        this.bounds = bounds;
    }
}
