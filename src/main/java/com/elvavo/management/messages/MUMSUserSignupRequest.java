/*
 * Message bundling what a signup carries: the number with country code and language, a validation
 * request id and code, the ValidationType, two mode flags, a MUMSMobileDevice and a collection of
 * MUMSAttribute profile entries, all on top of the base request fields. None of these are checked
 * or linked to each other here, so any of them may arrive null or false. Jackson writes and reads
 * it with the name on the class under "@type".
 */
package com.elvavo.management.messages;

import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSMobileDevice;
import com.elvavo.management.messages.enums.ValidationType;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import java.util.Collection;

/**
 * Signs a phone number up (first version of the request).
 */
@JsonTypeName("UserSignupRequest")
public class MUMSUserSignupRequest extends MUMSRequest {

    /**
     * Number and country are separate strings; this class does no E.164 formatting.
     */
    private String phoneNumber;
    private String countryCode;
    private String language;
    /**
     * Same field name and type as validationRequestId in the number validation response.
     */
    private String validationRequestId;
    private String smsValidationCode;
    /**
     * Named validationType here but type in the number validation request, so the JSON keys differ
     * for the same enum.
     */
    private ValidationType validationType;
    private boolean passiveValidation;
    /**
     * Both flags are primitives, so if the JSON leaves them out they read as false.
     */
    private boolean nonVerifiedMode;
    private MUMSMobileDevice deviceInformation;
    /**
     * Same collection type as the profile update request's field of the same name.
     */
    private Collection<MUMSAttribute> userProfile;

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

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getValidationRequestId() {
        return validationRequestId;
    }

    public void setValidationRequestId(String validationRequestId) {
        this.validationRequestId = validationRequestId;
    }

    public String getSmsValidationCode() {
        return smsValidationCode;
    }

    public void setSmsValidationCode(String smsValidationCode) {
        this.smsValidationCode = smsValidationCode;
    }

    public ValidationType getValidationType() {
        return validationType;
    }

    public void setValidationType(ValidationType validationType) {
        this.validationType = validationType;
    }

    public boolean isPassiveValidation() {
        return passiveValidation;
    }

    public void setPassiveValidation(boolean passiveValidation) {
        this.passiveValidation = passiveValidation;
    }

    public boolean isNonVerifiedMode() {
        return nonVerifiedMode;
    }

    public void setNonVerifiedMode(boolean nonVerifiedMode) {
        this.nonVerifiedMode = nonVerifiedMode;
    }

    public MUMSMobileDevice getDeviceInformation() {
        return deviceInformation;
    }

    public void setDeviceInformation(MUMSMobileDevice deviceInformation) {
        this.deviceInformation = deviceInformation;
    }

    public Collection<MUMSAttribute> getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(Collection<MUMSAttribute> userProfile) {
        this.userProfile = userProfile;
    }

    @Override
    public String toString() {
        // Lists every field of this class plus applicationKey, carrierName and deviceId, and
        // leaves username out.
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("applicationKey", applicationKey)
                .add("carrierName", carrierName)
                .add("deviceId", deviceId)
                .add("phoneNumber", phoneNumber)
                .add("countryCode", countryCode)
                .add("language", language)
                .add("validationRequestId", validationRequestId)
                .add("smsValidationCode", smsValidationCode)
                .add("validationType", validationType)
                .add("passiveValidation", passiveValidation)
                .add("nonVerifiedMode", nonVerifiedMode)
                .add("deviceInformation", deviceInformation)
                .add("userProfile", userProfile)
                .toString();
    }
}
