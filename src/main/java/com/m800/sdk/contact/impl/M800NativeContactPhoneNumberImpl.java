/*
 * Wraps one phone entry of a native contact, keeping its number and a flag taken from the entry's
 * isPrimary field; both are final once constructed.
 */
package com.m800.sdk.contact.impl;

import com.m800.sdk.contact.IM800NativeContactPhoneNumber;
import com.elvavo.database.NativeContactTable;

public class M800NativeContactPhoneNumberImpl implements IM800NativeContactPhoneNumber {

    private final String phoneNumber;
    private final boolean isM800User;

    M800NativeContactPhoneNumberImpl(NativeContactTable.PhoneNumberEntry entry) {
        this.phoneNumber = entry.number;
        this.isM800User = entry.isPrimary;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public boolean isM800User() {
        return isM800User;
    }

}
