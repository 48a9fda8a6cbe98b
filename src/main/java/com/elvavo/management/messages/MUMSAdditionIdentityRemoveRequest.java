/*
 * Message asking to drop one phone-number identity, given as number plus country code. Jackson
 * tags its JSON with "@type" set to the name on the class, so a reader working with the base
 * request type can pick this class.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * Removes a further phone number identity.
 */
@JsonTypeName("AdditionIdentityRemoveRequest")
public class MUMSAdditionIdentityRemoveRequest extends MUMSRequest {

    private String phoneNumber;
    private String countryCode;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @Override
    public String toString() {
        // Shows only three of the base fields, leaving out applicationKey and deviceId.
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("username", username)
                .add("carrierName", carrierName)
                .add("phoneNumber", phoneNumber)
                .add("countryCode", countryCode)
                .toString();
    }
}
