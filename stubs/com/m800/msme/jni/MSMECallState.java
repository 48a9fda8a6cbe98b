// Stand-in for the call engine's native binding (SWIG classes of libmsmeVie, not served). It is the
// call audio device: calls go through their states as the SDK drives them, with no media.
package com.m800.msme.jni;

public enum MSMECallState {
    Idle, Outgoing, Incoming, Answering, Talking, LocalHold, RemoteHold, Terminating, Reconnecting
}
