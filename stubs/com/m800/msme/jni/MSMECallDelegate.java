// Stand-in for the call engine's native binding (SWIG classes of libmsmeVie, not served). It is the
// call audio device: calls go through their states as the SDK drives them, with no media.
package com.m800.msme.jni;

/** Receives a call's events; subclassed by the SDK. */
public abstract class MSMECallDelegate {
    public abstract String uniqueKey();

    public abstract boolean isNeedToRemove();

    public abstract void callHoldByLocal(MSMECallRef call, long code);

    public abstract void callUnholdByLocal(MSMECallRef call, long code);

    public abstract void callHoldByRemote(MSMECallRef call, long code);

    public abstract void callUnHoldByRemote(MSMECallRef call, long code);

    public abstract void callMuted(MSMECallRef call, long code);

    public abstract void callUnmuted(MSMECallRef call, long code);

    public abstract void callStartPlayingFilePlayback(MSMECallRef call, long code);

    public abstract void callRestartPlayingFilePlayback(MSMECallRef call, long code);

    public abstract void callFailedToPlayFilePlayback(MSMECallRef call, long code);

    public abstract void callBeginTalking(MSMECallRef call, long code);

    public abstract void callTerminated(MSMECallRef call, long code, StringMap params);

    public abstract void callDial(MSMECallRef call, long code);

    public abstract void callWillStartMedia(MSMECallRef call, long code);

    public abstract void callEstablishing(MSMECallRef call, long code);

    public abstract void callAnswering(MSMECallRef call, long code);

    public abstract void callAnswered(MSMECallRef call, long code);

    public abstract void callProgress(MSMECallRef call, long code, StringMap params);

    public abstract void callWillDestroy(MSMECallRef call, long code);

    public abstract void networkQualityReport(MSMECallRef call, long quality);

    public abstract void callNewMediaOffer(MSMECallRef call, EMsmeMediaType mediaType, boolean enabled);

    public abstract void callEvLocalSurfaceViewCreated(MSMECallRef call, Object view);

    public abstract void callEvRemoteSurfaceViewCreated(MSMECallRef call, Object view);

    public abstract void callReconnecting(MSMECallRef call, int attempts, boolean isInitiator);

    public abstract void callFailedToReconnect(MSMECallRef call, int code);
}
