package com.m800.sdk;

/**
 * A device signed up under the current user, as handed to {@link IM800Management.DeviceListener}.
 */
public interface M800Device {
}
