/*
 * Callback for a custom request: receives either the response, or a message id and destination on
 * error.
 */
package com.m800.sdk.custom;

public interface IM800CustomCallback {
    void onResponse(IM800CustomResponse response);
    void onError(int messageId, String to);
}
