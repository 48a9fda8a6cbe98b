// Stand-in for the call engine's native binding (SWIG classes of libmsmeVie, not served). It is the
// call audio device: calls go through their states as the SDK drives them, with no media.
package com.m800.msme.jni;

public class MSMEUtils {
    public static StringList keys(StringMap map) {
        StringList keys = new StringList();
        keys.list.addAll(map.map.keySet());
        return keys;
    }
}
