/*
 * Sends a custom request and reports its outcome through the given callback.
 */
package com.m800.sdk.custom;

public interface IM800CustomRequestManager {
    void sendCustomRequest(IM800CustomRequest customRequest,
                           IM800CustomCallback customCallback);
}
