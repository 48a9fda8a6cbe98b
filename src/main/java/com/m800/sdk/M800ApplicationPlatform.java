/*
 * Maps each client platform to a fixed identifier string and back, covering phones, tablets,
 * desktop and web.
 */
package com.m800.sdk;

import android.text.TextUtils;

/**
 * Application platform that application is running on.
 *
 */
public enum M800ApplicationPlatform {
    iOSPhone("com.elvavo.platform.ios"),
    iOSPad("com.elvavo.platform.ios.ipad"),

    AndroidPhone("com.elvavo.platform.android"),
    AndroidTablet("com.elvavo.platform.android.tablet"),

    WindowsPhone("com.elvavo.platform.windows.phone"),
    Windows("com.elvavo.platform.windows"),

    Web("com.elvavo.platform.web");

    private final String platformIdentifier;

    M800ApplicationPlatform(String platformIdentifier) {
        this.platformIdentifier = platformIdentifier;
    }

    public String getPlatformIdentifier() {
        return platformIdentifier;
    }

    /**
     * Returns null for a null or empty identifier, or for one that matches no platform. Matching
     * is on the whole string and is case-sensitive, and the first equal constant wins. So the
     * tablet identifier gives AndroidTablet, not AndroidPhone, even though it begins with the
     * phone identifier.
     */
    public static M800ApplicationPlatform fromIdentifier(String identifier) {

        M800ApplicationPlatform applicationPlatform = null;
        if (TextUtils.isEmpty(identifier)) {
            return applicationPlatform;
        }

        for (M800ApplicationPlatform platform : M800ApplicationPlatform.values()) {
            if (android.text.TextUtils.equals(platform.getPlatformIdentifier(), identifier)) {
                applicationPlatform = platform;
                break;
            }
        }

        return applicationPlatform;
    }
}
