package com.amap.api.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the AMap (Gaode) map SDK: the picture a marker is drawn with.
 */
public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
