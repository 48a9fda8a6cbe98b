package com.amap.api.maps.model;

import android.graphics.Bitmap;

/**
 * Stand-in for the AMap (Gaode) map SDK's marker picture factory.
 */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
