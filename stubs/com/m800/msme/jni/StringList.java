// Stand-in for the call engine's native binding (SWIG classes of libmsmeVie, not served). It is the
// call audio device: calls go through their states as the SDK drives them, with no media.
package com.m800.msme.jni;

import java.util.ArrayList;
import java.util.List;

public class StringList {
    final List<String> list = new ArrayList<String>();

    public long size() {
        return list.size();
    }

    public String get(int i) {
        return list.get(i);
    }
}
