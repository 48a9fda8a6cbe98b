/*
 * Lists why a phone verification cannot start or fails, each constant carrying a fixed English
 * description that getDescription returns unchanged.
 */
package com.m800.phoneverification.api;

/**
 * Why a verification could not start or did not succeed.
 */
public enum M800VerificationError {
    NotInitialized("The verification manager is not initialized"),
    PhoneNumberLengthInvalid("The phone number must have 5 to 15 digits"),
    InvalidCountryCodeCallCode("Invalid country code or calling code"),
    /**
     * Each of the five permission entries names one Android permission, so a caller can tell which
     * one is absent.
     */
    PermissionMissing_Internet("Permission missing: INTERNET"),
    PermissionMissing_AccessNetworkState("Permission missing: ACCESS_NETWORK_STATE"),
    PermissionMissing_ReadPhoneState("Permission missing: READ_PHONE_STATE"),
    PermissionMissing_CallPhone("Permission missing: CALL_PHONE"),
    PermissionMissing_ReceiveSMS("Permission missing: RECEIVE_SMS"),
    NoNetwork("No network connection"),
    NoSIMCard("No SIM card"),
    NoMobileNetwork("No mobile network"),
    DualSIMCardIsNotAvailableForMO("Dual SIM phones cannot make the verification call"),
    VerificationInProgress("A verification is in progress"),
    NoVerificationIsProcessing("No verification is in progress"),
    VerificationAbortedManually("The verification was aborted"),
    VerificationTimeout("The verification timed out"),
    /**
     * The two call timeouts differ: MT means the awaited incoming call never arrived, MO means the
     * outgoing call ran too long.
     */
    MTCallTimeout("The verification call did not come in time"),
    MOCallTimeout("The verification call lasted too long"),
    FailedToMakeMOOutgoingCall("The verification call could not be made"),
    CannotGetAuthToken("Cannot get the authorization token"),
    CannotGetAccessNumber("Cannot get the number to call"),
    FailToSendCodeToDevice("The code could not be sent to the phone"),
    ConnectionError("Cannot connect to the verification server");

    private final String description;

    M800VerificationError(String description) {
        this.description = description;
    }

    /**
     * The text is fixed per constant and not localized; compare errors by the constant itself, not
     * by this text.
     */
    public String getDescription() {
        return description;
    }
}
