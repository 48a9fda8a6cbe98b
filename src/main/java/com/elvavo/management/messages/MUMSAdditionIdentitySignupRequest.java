/*
 * Message asking to attach a phone number, given as number plus country code, to a user as another
 * identity, with two mode flags. It inherits the user, carrier and request id fields from the base
 * request, and its JSON is tagged by the name on the class.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * Adds a phone number as a further identity of the user.
 */
@JsonTypeName("AdditionIdentitySignupRequest")
public class MUMSAdditionIdentitySignupRequest extends MUMSRequest {

    private String phoneNumber;
    private String countryCode;
    /**
     * Primitive flags: when the JSON omits them, Jackson leaves them at false, so an absent flag
     * and a false flag look the same to the receiver.
     */
    private boolean nonVerifiedMode;
    private boolean passiveValidation;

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

    public boolean isNonVerifiedMode() {
        return nonVerifiedMode;
    }

    public void setNonVerifiedMode(boolean nonVerifiedMode) {
        this.nonVerifiedMode = nonVerifiedMode;
    }

    public boolean isPassiveValidation() {
        return passiveValidation;
    }

    public void setPassiveValidation(boolean passiveValidation) {
        this.passiveValidation = passiveValidation;
    }

    @Override
    public String toString() {
        // Prints both flags as true or false, for example ...nonVerifiedMode=false,
        // passiveValidation=true}.
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("username", username)
                .add("carrierName", carrierName)
                .add("phoneNumber", phoneNumber)
                .add("countryCode", countryCode)
                .add("nonVerifiedMode", nonVerifiedMode)
                .add("passiveValidation", passiveValidation)
                .toString();
    }
}
