/*
 * Reply message carrying one E.164-form phone number alongside the base requestId. Jackson marks
 * it with the class's type name under "@type".
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * The added number in E.164 form.
 */
@JsonTypeName("AdditionIdentitySignupResponse")
public class MUMSAdditionIdentitySignupResponse extends MUMSResponse {

    /**
     * Pinned so Java-serialized copies still read back as long as the field set stays the same.
     */
    private static final long serialVersionUID = 1L;

    private String e164PhoneNumber;

    public String getE164PhoneNumber() {
        return e164PhoneNumber;
    }

    public void setE164PhoneNumber(String e164PhoneNumber) {
        this.e164PhoneNumber = e164PhoneNumber;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("e164PhoneNumber", e164PhoneNumber)
                .toString();
    }
}
