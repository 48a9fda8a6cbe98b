package com.m800.phoneverification.api;

/**
 * How a phone number is verified: the server calls the phone (MobileTerminated), the phone calls
 * the server (MobileOriginated), or a code comes by SMS or by a voice call (IVR) and the user
 * enters it.
 */
public enum M800FlowMode {
    MobileTerminated,
    MobileOriginated,
    SMS,
    IVR
}
