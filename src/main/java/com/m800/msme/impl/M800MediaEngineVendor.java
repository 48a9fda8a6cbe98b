package com.m800.msme.impl;

/**
 * The media engine an integration brings.
 */
public enum M800MediaEngineVendor {
    Spirit,
    WebRTC
}
