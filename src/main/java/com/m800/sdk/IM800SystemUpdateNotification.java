package com.m800.sdk;

/**
 * A new version of the SDK announced by the server.
 */
public interface IM800SystemUpdateNotification {
    boolean isCritical();

    String getReleaseNote();

    String getUpdateURL();

    int getMajorVersion();

    int getMinorVersion();

    int getPatchVersion();
}
