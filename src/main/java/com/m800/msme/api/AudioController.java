/*
 * Audio control contract: start and stop, release, mute query, speakerphone, and route choice from
 * device connection flags.
 */
package com.m800.msme.api;

public interface AudioController {
    void start();
    void stop();

    void release();

    boolean isMuted();

    void setSpeakerphone(boolean on);

    void setAudioRoute(boolean isBtConnected, boolean wiredHeadsetConnected, String macAddress);

    M800AudioRoutes getAudioRoute();
}
