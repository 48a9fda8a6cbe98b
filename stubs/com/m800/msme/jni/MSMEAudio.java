// Stand-in for the call engine's native binding (SWIG classes of libmsmeVie, not served). It is the
// call audio device: calls go through their states as the SDK drives them, with no media.
package com.m800.msme.jni;

/** The engine's audio unit: it holds the mute state and hands tones and focus to the director. */
public class MSMEAudio {
    private static final MSMEAudio instance = new MSMEAudio();

    private MSMEAndroidAudioDirector director;
    private boolean muted;

    public static MSMEAudio getAudioRef() {
        return instance;
    }

    public void setAndriodAudioDirector(MSMEAndroidAudioDirector director) {
        this.director = director;
    }

    public synchronized void mute() {
        muted = true;
        if (director != null) {
            director.mute();
        }
    }

    public synchronized void unmute() {
        muted = false;
        if (director != null) {
            director.unmute();
        }
    }

    public synchronized boolean isMute() {
        return muted;
    }

    /** Called by the calls as they change state: ringback while an outgoing call rings, audio focus while a call lasts. */
    void onCallState(MSMECallState state, MSMECallDirection direction) {
        if (director == null) {
            return;
        }
        switch (state) {
            case Outgoing:
                director.setActive(true);
                director.playRingback();
                break;
            case Answering:
                director.setActive(true);
                break;
            case Talking:
                if (director.isPlaying()) {
                    director.stop();
                }
                break;
            case Terminating:
                director.stop();
                director.playDisconnect();
                director.setActive(false);
                break;
            default:
                break;
        }
    }
}
