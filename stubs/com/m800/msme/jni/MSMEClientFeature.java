// Stand-in for the call engine's native binding (SWIG classes of libmsmeVie, not served). It is the
// call audio device: calls go through their states as the SDK drives them, with no media.
package com.m800.msme.jni;

/** What the engine asks of the app: its address, network and foreground state. */
public abstract class MSMEClientFeature {
    public abstract String getIPAddress();

    public abstract int getNetworkState();

    public abstract int getAppState();
}
