// Stand-in for the call engine's native binding (SWIG classes of libmsmeVie, not served). It is the
// call audio device: calls go through their states as the SDK drives them, with no media.
package com.m800.msme.jni;

/** Media kinds of a call; this stand-in carries none, so it never offers one. */
public enum EMsmeMediaType {
}
