/*
 * Relays app lifecycle and push events into the SDK held by SdkCore. A remote push reconnects
 * management if needed and re-sends the same intent over the local broadcast manager. Going to the
 * background pauses management and stops the realtime client, while coming back resumes management
 * only. Management is cast by runtime type, relying on SdkCore building either SDKManagementImpl
 * or WhiteLabelManagementImpl.
 */
package com.m800.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.m800.sdk.IM800LifeCycle;
import com.m800.sdk.IM800Management;
import com.elvavo.ElvavoLog;

@SuppressWarnings("unchecked")
public class LifeCycleHandler implements IM800LifeCycle {

    private final SdkCore sdk;

    public LifeCycleHandler(SdkCore core) {
        sdk = core;
    }

    public Bundle processRemotePush(Context context, Intent intent) {
        ElvavoLog.info("M800SDK.Lifecycle", "processM800RemotePush" + intent);

        final Bundle remotePushBundle = intent.getExtras();
        // The intent must carry extras, because toString is called on the bundle without a null
        // check.
        ElvavoLog.info("M800SDK.Lifecycle", "processM800RemotePush received push with bundle:" + remotePushBundle.toString());

        // Try reconnect if the connection is not established
        if (!sdk.getManagement().isConnected()) {
            // A push may arrive while the connection is down, so a reconnect is started before the
            // push is handed on.
            sdk.getManagement().connect();
        }

        // The unchanged push intent is re-sent through the local broadcast manager so in-process
        // receivers see it, and the caller also gets the extras bundle back.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        ElvavoLog.info("M800SDK.Lifecycle", "processM800RemotePush send broadcast with intent action:" + intent.getAction());
        return remotePushBundle;
    }

    @Override
    public void applicationDidEnterBackground() {
        try {
            IM800Management mgmt = sdk.getManagement();
            if (mgmt instanceof SDKManagementImpl) {
                SDKManagementImpl m = ((SDKManagementImpl) mgmt);
                m.onApplicationPause();
            } else {
                ((WhiteLabelManagementImpl) mgmt).onApplicationPause();
            }

            // Stopping raises the core's restart flag, so the next getRealtimeClient call
            // reconfigures the client. Exceptions from either the pause or the stop are logged
            // here and not rethrown.
            sdk.stopRealtimeClient();;
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("M800SDK.Lifecycle", "Error on applicationDidEnterBackground", e);
        }
    }

    @Override
    public void applicationWillEnterForeground() {
        try {
            IM800Management mgmt = sdk.getManagement();
            if (mgmt instanceof  SDKManagementImpl) {
                SDKManagementImpl m = ((SDKManagementImpl) mgmt);
                // Only management is resumed here. The realtime client is reconfigured when
                // something next calls getRealtimeClient.
                m.onApplicationResume(sdk.getAppContext());
            } else {
                ((WhiteLabelManagementImpl) mgmt).onApplicationResume(sdk.getAppContext());
            }
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("M800SDK.Lifecycle", "Error on applicationWillEnterForeground", e);
        }
    }
}
