package com.elvavo.management.messages.enums;

/**
 * How a phone number is validated: SMS code, voice call code, or the verification SDK.
 */
public enum ValidationType {
    SMS, IVR, VERIFICATION_SDK
}
