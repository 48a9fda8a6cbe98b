// Stand-in for the call engine's native binding (SWIG classes of libmsmeVie, not served). It is the
// call audio device: calls go through their states as the SDK drives them, with no media.
package com.m800.msme.jni;

/**
 * Loads the engine's native code. The stand-in engine is plain Java, so there is nothing to load
 * and the engine is always there.
 */
public class MSMELibrary {
    public static void load(String name) {
    }
}
