/*
 * Holds one address-book contact as sent in a sync: a client uid, first and last name, and
 * collections of phone entries and e-mail addresses. Every field is null until a setter runs, and
 * toString prints all five.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;
import java.io.Serializable;
import java.util.Collection;

/**
 * One address-book contact sent in an address-book sync.
 */
public class MUMSContactInAddressBook {

    /**
     * Identifier chosen by the client; nothing here checks that it is unique across contacts.
     */
    private String uid;
    private String firstName;
    private String lastName;
    /**
     * Each phone is its own MUMSPhoneInAddressBook object; the setter keeps the caller's
     * collection, so later changes to it show through the getter.
     */
    private Collection<MUMSPhoneInAddressBook> phoneNumbers;
    /**
     * Plain unvalidated strings; duplicates survive unless the collection passed in is a Set.
     */
    private Collection<String> emailAddresses;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Collection<MUMSPhoneInAddressBook> getPhoneNumbers() {
        return phoneNumbers;
    }

    public void setPhoneNumbers(Collection<MUMSPhoneInAddressBook> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public Collection<String> getEmailAddresses() {
        return emailAddresses;
    }

    public void setEmailAddresses(Collection<String> emailAddresses) {
        this.emailAddresses = emailAddresses;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("uid", uid)
                .add("firstName", firstName)
                .add("lastName", lastName)
                .add("phoneNumbers", phoneNumbers)
                .add("emailAddresses", emailAddresses)
                .toString();
    }
}
