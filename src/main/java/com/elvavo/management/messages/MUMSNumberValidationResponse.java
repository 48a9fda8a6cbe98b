/*
 * Reply message pairing a validation request id with a phone number, on top of the base requestId.
 * Its "@type" value is the name on the class.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * The id of a started phone number validation.
 */
@JsonTypeName("NumberValidationResponse")
public class MUMSNumberValidationResponse extends MUMSResponse {

    /**
     * Fixed so Java deserialization does not reject a stream because of a recomputed version id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Separate from the inherited requestId; the two are different properties in the JSON and must
     * not be swapped.
     */
    private String validationRequestId;
    private String phoneNumber;

    public String getValidationRequestId() {
        return validationRequestId;
    }

    public void setValidationRequestId(String validationRequestId) {
        this.validationRequestId = validationRequestId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("validationRequestId", validationRequestId)
                .add("phoneNumber", phoneNumber)
                .toString();
    }
}
