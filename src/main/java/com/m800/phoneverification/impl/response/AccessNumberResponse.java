/*
 * Gson maps the JSON key accessNumber onto the public field, which the getter returns.
 */
package com.m800.phoneverification.impl.response;

import com.google.gson.annotations.SerializedName;

public class AccessNumberResponse {
    @SerializedName("accessNumber")
    public String accessNumber;

    public String getAccessNumber() {
        return accessNumber;
    }
}
