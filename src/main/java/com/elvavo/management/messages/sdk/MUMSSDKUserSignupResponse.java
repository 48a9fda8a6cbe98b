/*
 * SDK-mode sign-up reply that adds no fields to MUMSUserSignupResponse and differs only in its
 * Jackson type name.
 */
package com.elvavo.management.messages.sdk;

import com.elvavo.management.messages.MUMSUserSignupResponse;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * SDK-mode sign-up reply; same content as a sign-up reply.
 */
@JsonTypeName("SDKUserSignupResponse")
public class MUMSSDKUserSignupResponse extends MUMSUserSignupResponse {


    @Override
    public String toString() {
        // Prints requestId only, leaving out the other inherited fields.
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .toString();
    }
}
