package com.m800.sdk;

/**
 * Tells the SDK when the application goes to the background and comes back.
 */
public interface IM800LifeCycle {
    void applicationDidEnterBackground();

    void applicationWillEnterForeground();
}
