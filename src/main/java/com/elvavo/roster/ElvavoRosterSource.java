package com.elvavo.roster;

/**
 * Where a roster comes from: the address book (native) or a social network.
 */
public enum ElvavoRosterSource {
    NATIVE, SOCIAL
}
