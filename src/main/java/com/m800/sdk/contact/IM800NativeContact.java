package com.m800.sdk.contact;

import java.io.Serializable;
import java.util.List;

/**
 * User contact information retrieved from your device.
 * In short, it represents the entry in your contact book with both M800 and non-M800
 * phone number(s) as well as other information if exists
 */
public interface IM800NativeContact extends Serializable {

    /**
     * Retrieves the ID of native contact
     *
     * @return the ID of native contact
     */
    long getContactID();

    /**
     * Retrieves the name of native contact
     *
     * @return The name of native contact
     */
    String getName();

    /**
     * Pinyin form of the name, used as a sort key in the same way as for user profiles.
     */
    String getPinYinName();

    List<String> getEmailAddressList();

    /**
     * Each number carries its own M800 flag, separate from the contact-level isM800User.
     */
    List<IM800NativeContactPhoneNumber> getPhoneNumberList();

    /**
     * True when this device contact is flagged as an M800 user.
     */
    boolean isM800User();
}
