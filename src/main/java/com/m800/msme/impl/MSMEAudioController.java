/*
 * Exposes the AudioController API as a single shared instance that forwards mute calls to the
 * native MSMEAudio reference and routing, speaker and release calls to
 * M800AndroidAudioDirectorImpl. The controller keeps no state of its own, so the answers of
 * isMuted and getAudioRoute come entirely from those two back ends.
 */
package com.m800.msme.impl;

import com.m800.msme.api.CommonLog;
import com.m800.msme.api.M800AudioRoutes;
import com.m800.msme.jni.MSMEAudio;

import java.util.HashMap;
import java.util.Map;

public class MSMEAudioController implements com.m800.msme.api.AudioController {
    /**
     * A HashMap holding one entry under a fixed key acts as the singleton store; getInstance is
     * not synchronized, so concurrent first calls could each create an instance.
     */
    private static Map<String, MSMEAudioController> instances = new HashMap<>();

    static public com.m800.msme.api.AudioController getInstance()
    {
        MSMEAudioController instance = instances.get( "MSMEAudio-Singleton" );

        if ( instance == null ) {
            instance = new MSMEAudioController();
            instances.put("MSMEAudio-Singleton", instance);
        }

        return instance;
    }

    // disabled constructor
    private MSMEAudioController()
    {
    }

    //interface methods

    @Override
    public void start() {
        // start mutes and stop unmutes the shared native audio reference, and isMuted reads that
        // same reference back.
        CommonLog.verbose("M800Client", "Mute");
        MSMEAudio.getAudioRef().mute();
    }

    @Override
    public void stop() {
        CommonLog.verbose("M800Client", "UnMute");
        MSMEAudio.getAudioRef().unmute();
    }

    @Override
    public boolean isMuted() {
        CommonLog.verbose("M800Client", "isMute");
        return MSMEAudio.getAudioRef().isMute();
    }

    @Override
    public void setAudioRoute(boolean isCommunicationModeOn, boolean isBluetoothRoute, String whichCall) {
        CommonLog.verbose("M800Client", "setCommunicationMode");
        // The flags and call name are passed through unchanged; M800CallEventCenter drives this
        // path when media starts and when a call terminates.
        M800AndroidAudioDirectorImpl.getInstance().setCommunicationMode(isCommunicationModeOn, isBluetoothRoute, whichCall);
    }

    @Override
    public void release() {
        CommonLog.verbose("M800Client", "playStop");
        // Release only plays the disconnect step on the audio director; the mute state is not
        // reset here.
        M800AndroidAudioDirectorImpl.getInstance().playDisconnect();
    }

    @Override
    public void setSpeakerphone(boolean bOnSpeaker) {
        CommonLog.verbose("M800Client", "setSpeaker:" + bOnSpeaker);
        M800AndroidAudioDirectorImpl.getInstance().setSpeakerphone(bOnSpeaker);
    }

    @Override
    public M800AudioRoutes getAudioRoute() {
        CommonLog.verbose("M800Client", "getRoute");
        return M800AndroidAudioDirectorImpl.getInstance().getAudioRoute();
    }
}
