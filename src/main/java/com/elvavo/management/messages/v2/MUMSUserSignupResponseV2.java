/*
 * Gives the V2 sign-up reply its own JSON type name; its fields all come from the parent class.
 */
package com.elvavo.management.messages.v2;

import com.elvavo.management.messages.MUMSUserSignupResponse;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * V2 sign-up reply; same content as the first version.
 */
@JsonTypeName("UserSignupResponseV2")
public class MUMSUserSignupResponseV2 extends MUMSUserSignupResponse {


    /**
     * Prints only requestId, labelled with this subclass's simple name.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .toString();
    }
}
