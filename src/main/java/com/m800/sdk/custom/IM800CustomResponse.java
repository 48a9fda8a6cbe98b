/*
 * Response passed to a custom callback: string attributes, payload text and origin.
 */
package com.m800.sdk.custom;

import java.util.Map;

public interface IM800CustomResponse {
    Map<String, String> getAttributes();
    String getPayload();
    String getFrom();
}
