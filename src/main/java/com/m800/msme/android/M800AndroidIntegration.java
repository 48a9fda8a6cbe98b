package com.m800.msme.android;

import marker.annotation.Keep;

import android.content.Context;

import com.m800.msme.impl.M800Integration;
import com.m800.msme.impl.M800MediaEngineVendor;

import media5.m5t.sce.demo.CSceDemoLibrary;

@Keep
public class M800AndroidIntegration
    implements M800Integration {

    /**
     * Every instance reports the same fixed vendor, WebRTC.
     */
    private static final M800MediaEngineVendor vendor = M800MediaEngineVendor.WebRTC;

    @Override
    public M800MediaEngineVendor getVendor() {
        return vendor;
    }

    @Override
    public void loadCallLibs() {
        // Loads the native msmeVie library; if it cannot be found, the JVM throws
        // UnsatisfiedLinkError here.
        System.loadLibrary("msmeVie");
    }

    @Override
    public void init(Context param) {
        // The context is passed on as given, with no null check.
        CSceDemoLibrary.a(param);
    }
}
