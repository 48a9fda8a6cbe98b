package com.m800.msme.api;

/**
 * Where call audio is heard.
 */
public enum M800AudioRoutes {
    BLUETOOTH,
    EARPIECE,
    SPEAKER,
    UNKNOWN
}
