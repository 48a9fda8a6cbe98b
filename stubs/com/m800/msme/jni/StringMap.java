// Stand-in for the call engine's native binding (SWIG classes of libmsmeVie, not served). It is the
// call audio device: calls go through their states as the SDK drives them, with no media.
package com.m800.msme.jni;

import java.util.LinkedHashMap;
import java.util.Map;

public class StringMap {
    final Map<String, String> map = new LinkedHashMap<String, String>();

    public void set(String key, String value) {
        map.put(key, value);
    }

    public String get(String key) {
        return map.get(key);
    }

    public boolean empty() {
        return map.isEmpty();
    }
}
