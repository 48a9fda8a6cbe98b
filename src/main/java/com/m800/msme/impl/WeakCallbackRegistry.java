/*
 * Holds volume listeners through weak references in a concurrent map and pushes volume changes to
 * the ones still reachable through the single shared instance.
 */
package com.m800.msme.impl;

import com.m800.msme.api.VolumeListener;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WeakCallbackRegistry {

    static private WeakCallbackRegistry instance = new WeakCallbackRegistry();

    static public WeakCallbackRegistry getInstance() {
        return instance;
    }

    /**
     * Weak references let a listener be garbage collected without being removed; its entry then
     * stays in the map with a null referent.
     */
    private Map<String, WeakReference<VolumeListener>> delegates = new ConcurrentHashMap<>();

    private WeakCallbackRegistry() {

    }

    /**
     * Collected listeners are skipped; exceptions from a listener are not caught here, so one
     * throwing ends the loop and reaches the caller.
     */
    public void dispatchEvent(int volume) {
        for ( WeakReference<VolumeListener> delegateRef : delegates.values() ) {
            VolumeListener delegate = delegateRef.get();
            if ( delegate != null ) {
                delegate.onVolumeChanged(volume);
            }
        }
    }
}
