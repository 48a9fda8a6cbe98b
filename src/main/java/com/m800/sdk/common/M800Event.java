package com.m800.sdk.common;

import android.content.Context;

/**
 * Events the SDK broadcasts locally (LocalBroadcastManager). The action is scoped by the
 * application's package, so two apps using the SDK never see each other's events.
 */
public enum M800Event {
    M800NotificationManagementConnectionChanged,
    M800NotificationManagementSignupCompleted,
    M800NotificationManagementSignupFailed,
    M800NotificationNotAuthorized,
    M800NotificationRealtimeResourceUpdated;

    public String getAction(Context context) {
        return context.getPackageName() + ".com.m800.sdk.event." + name();
    }
}
