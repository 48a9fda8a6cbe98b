package com.elvavo.management.messages.enums;

/**
 * How the server handled a sign-up.
 */
public enum SignupLogicResult {
    NEW_USER, EXISTING_USER, NEW_DEVICE, RESTORED_USER
}
