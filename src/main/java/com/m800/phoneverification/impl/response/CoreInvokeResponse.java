package com.m800.phoneverification.impl.response;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to the core invocation that opens a verification: the request it belongs to, the token
 * that authorizes the following requests and the service they go to.
 */
public class CoreInvokeResponse {
    @SerializedName("requestId")
    public String requestId;
    @SerializedName("authorizationToken")
    public String authorizationToken;
    @SerializedName("serviceUrl")
    public String serviceUrl;

    public String getRequestId() {
        return requestId;
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }
}
