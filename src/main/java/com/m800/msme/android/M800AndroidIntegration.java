package com.m800.msme.android;

import android.support.annotation.Keep;

import android.content.Context;

import com.m800.msme.impl.M800Integration;
import com.m800.msme.impl.M800MediaEngineVendor;
import com.m800.msme.jni.MSMELibrary;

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
        // Loads the engine's msmeVie library through its binding; if it cannot be found, the
        // binding throws UnsatisfiedLinkError here.
        MSMELibrary.load("msmeVie");
    }

    @Override
    public void init(Context param) {
        // The context is passed on as given, with no null check.
        CSceDemoLibrary.a(param);
    }
}
