/*
 * Picks and loads the media engine integration once, when the class is first used. A static
 * initializer creates the Android integration by reflection, records which vendor it reports, then
 * tries to load its call libraries. The two vendor flags are true only if the integration exists,
 * reports that vendor and its libraries loaded. initialize and isAvailable read the results of
 * that one-time setup.
 */
package com.m800.msme.impl;

import android.content.Context;

import com.m800.msme.api.CommonLog;

public class M800MediaEngineLoader {
    /**
     * Stays null if the reflective lookup or construction fails; nothing later assigns it.
     */
    private static M800Integration integration = null;
    public static final boolean spiritEnabled;
    public static final boolean webRtcEnabled;

    static {
        // Loads the Android integration by reflection.
        try {
            integration = (M800Integration) Class.forName(
                    "com.m800.msme.android.M800AndroidIntegration"
            ).newInstance();
        } catch (ClassNotFoundException e){
            CommonLog.errorWithThrowable("M800", "ClassNotFound", e);

        } catch (InstantiationException | IllegalAccessException e) {
            CommonLog.errorWithThrowable("M800", "Error:", e);
        }
        // The null checks keep the vendor flags false when no integration could be created.
        boolean spirit = integration != null && integration.getVendor().equals(M800MediaEngineVendor.Spirit);
        boolean webrtc = integration != null && integration.getVendor().equals(M800MediaEngineVendor.WebRTC);

        // Throwable is caught so that native loading errors such as UnsatisfiedLinkError are
        // handled too; a null integration throws NullPointerException here, which is caught the
        // same way, so both flags end up false.
        try {
            integration.loadCallLibs();
        } catch (Throwable e) {
            webrtc = spirit = false;
            CommonLog.warnWithThrowable("M800", "Cannot load Call libs!!!", e);
        }

        spiritEnabled = spirit;
        webRtcEnabled = webrtc;
    }

    /**
     * Initializes the media engine integration with the given context.
     */
    public static void initialize(Context context) {
        // Depends on the static initializer having created an integration; with none, this call
        // throws NullPointerException.
        integration.init(context);
    }

    /**
     * Returns whether the call libraries of a media engine vendor were loaded.
     */
    public static boolean isAvailable() {
        // True when the libraries of either vendor loaded; both flags are final, so the answer
        // never changes after class initialisation.
        return spiritEnabled || webRtcEnabled;
    }
}
