/*
 * Call that can also have video switched on.
 */
package com.m800.msme.api;

public interface VideoCall extends M800Call {
    void enableVideo();
}
