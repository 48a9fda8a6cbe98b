// Stand-in for the call engine's native binding (SWIG classes of libmsmeVie, not served). It is the
// call audio device: calls go through their states as the SDK drives them, with no media.
package com.m800.msme.jni;

/** Receives the client's events; subclassed by the SDK. */
public abstract class MSMEClientDelegate {
    public abstract boolean isNeedToRemove();

    public abstract String uniqueKey();

    public abstract void onClientInitialized(MSMEClientRef clientRef, StringMap params);

    public abstract void onClientReady(MSMEClientRef clientRef, StringMap params);

    public abstract void onClientNotReady(MSMEClientRef clientRef, int error, StringMap params);

    public abstract void onClientRegistered(MSMEClientRef clientRef, StringMap params);

    public abstract void onIncomingCall(MSMEClientRef clientRef, MSMECallRef callRef, StringMap reason);

    public abstract void onOodResponse(MSMEClientRef clientRef, long first, long second, short code, boolean flag);
}
