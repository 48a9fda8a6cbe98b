package com.elvavo.management.messages.enums;

/**
 * What a preference attribute asks the server to do with its value.
 */
public enum AttributeAction {
    SET, REMOVE
}
