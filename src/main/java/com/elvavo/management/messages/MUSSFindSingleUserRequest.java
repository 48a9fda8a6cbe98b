/*
 * Message carrying a device identifier and one search pair, a SearchAttributeType and its value,
 * plus the base request fields. The type name on the class goes into "@type" in JSON.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * Looks up one user by PIN or phone number.
 */
@JsonTypeName("FindSingleUserRequest")
public class MUSSFindSingleUserRequest extends MUMSRequest {

    private String deviceIdentifier;
    /**
     * Says how attributeValue is to be read; nothing here checks that the pair matches.
     */
    private SearchAttributeType attributeType;
    private String attributeValue;

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    public SearchAttributeType getAttributeType() {
        return attributeType;
    }

    public void setAttributeType(SearchAttributeType attributeType) {
        this.attributeType = attributeType;
    }

    public String getAttributeValue() {
        return attributeValue;
    }

    public void setAttributeValue(String attributeValue) {
        this.attributeValue = attributeValue;
    }

    /**
     * Nested enum with two constants. Jackson writes them by name, so renaming a constant changes
     * the JSON.
     */
    public enum SearchAttributeType {
        PIN, PHONE_NUMBER
    }

    @Override
    public String toString() {
        // Prints both parts of the search pair.
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("username", username)
                .add("carrierName", carrierName)
                .add("deviceIdentifier", deviceIdentifier)
                .add("attributeType", attributeType)
                .add("attributeValue", attributeValue)
                .toString();
    }
}
