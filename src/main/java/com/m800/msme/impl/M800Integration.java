/*
 * Contract for a platform integration that names its media engine vendor, loads its native call
 * libraries and is initialised with an Android context.
 */
package com.m800.msme.impl;

import android.content.Context;

public interface M800Integration {
    M800MediaEngineVendor getVendor();
    void loadCallLibs();
    void init(Context context);
}
