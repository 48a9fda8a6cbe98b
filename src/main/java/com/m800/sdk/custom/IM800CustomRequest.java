/*
 * Describes a custom request by its type, destination and string attributes.
 */
package com.m800.sdk.custom;

import java.util.Map;

public interface IM800CustomRequest {
    Map<String, String> getAttributes();
    String getType();
    String getTo();
}
