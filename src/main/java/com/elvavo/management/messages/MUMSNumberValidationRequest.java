/*
 * Message carrying a phone number with its country, a language and a ValidationType, on top of the
 * base request fields. Jackson labels its JSON with the class's type name so it can be read back
 * through the base type.
 */
package com.elvavo.management.messages;

import com.elvavo.management.messages.enums.ValidationType;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * Asks the server to send a validation code to a phone number by SMS or voice call.
 */
@JsonTypeName("NumberValidationRequest")
public class MUMSNumberValidationRequest extends MUMSRequest {

    private String phoneNumber;
    private String country;
    private String language;
    private ValidationType type;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public ValidationType getType() {
        return type;
    }

    public void setType(ValidationType type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // Logs applicationKey but leaves out username, carrierName and deviceId from the base.
        // With nothing set it prints MUMSNumberValidationRequest{requestId=null,
        // applicationKey=null, phoneNumber=null, country=null, language=null, type=null}.
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("applicationKey", applicationKey)
                .add("phoneNumber", phoneNumber)
                .add("country", country)
                .add("language", language)
                .add("type", type)
                .toString();
    }
}
