// Stand-in for the call engine's native binding (SWIG classes of libmsmeVie, not served). It is the
// call audio device: calls go through their states as the SDK drives them, with no media.
package com.m800.msme.jni;

/** The app-side audio device the engine drives: focus, tones and microphone mute. */
public abstract class MSMEAndroidAudioDirector {
    public abstract void mute();

    public abstract void unmute();

    public abstract boolean isMute();

    public abstract void setActive(boolean active);

    public abstract void playRingback();

    public abstract void playDisconnect();

    public abstract void stop();

    public abstract boolean isPlaying();
}
