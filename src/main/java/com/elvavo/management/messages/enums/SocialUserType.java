package com.elvavo.management.messages.enums;

/**
 * Whether a social contact also uses this application.
 */
public enum SocialUserType {
    APPLICATION_USER, NON_APPLICATION_USER
}
