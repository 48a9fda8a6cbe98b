/*
 * Copies one native contact row into a plain object. The id, display name, pinyin name, email
 * list, user flag and phone numbers are read once in the constructor, and the getters only return
 * them. The email list is a new ArrayList, and each phone entry is wrapped in its own phone-number
 * object, so later changes to those collections inside the table object do not reach this contact.
 */
package com.m800.sdk.contact.impl;

import com.m800.sdk.contact.IM800NativeContact;
import com.m800.sdk.contact.IM800NativeContactPhoneNumber;
import com.elvavo.database.NativeContactTable;

import java.util.ArrayList;
import java.util.List;

class M800NativeContactImpl implements IM800NativeContact {

    private long contactID;
    private String name;
    private String pinYinName;
    private List<String> emailAddressList;
    private List<IM800NativeContactPhoneNumber> phoneNumberList;
    private boolean isM800User;

    M800NativeContactImpl(NativeContactTable nativeContactTable) {
        setContactID(nativeContactTable.getContactId());
        setName(nativeContactTable.getDisplayName());
        setPinYinName(nativeContactTable.getPinYinName());
        // The new ArrayList copies the emails; a null getEmails() would throw a
        // NullPointerException here.
        setEmailAddressList(new ArrayList<String>(nativeContactTable.getEmails()));
        setIsM800User(nativeContactTable.isElvavoUser());
        // The phone list is filled in table order, one wrapper per entry; an empty table list
        // still gives an empty, non-null list.
        phoneNumberList = new ArrayList<IM800NativeContactPhoneNumber>();
        for (NativeContactTable.PhoneNumberEntry phoneNumberEntry : nativeContactTable.getPhoneNumbers()) {
            phoneNumberList.add(new M800NativeContactPhoneNumberImpl(phoneNumberEntry));
        }
    }

    void setContactID(long contactID) {
        this.contactID = contactID;
    }

    void setName(String name) {
        this.name = name;
    }

    void setPinYinName(String pinYinName) {
        this.pinYinName = pinYinName;
    }

    void setEmailAddressList(List<String> emailAddressList) {
        this.emailAddressList = emailAddressList;
    }

    void setIsM800User(boolean isM800User) {
        this.isM800User = isM800User;
    }

    @Override
    public long getContactID() {
        return contactID;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPinYinName() {
        return pinYinName;
    }

    @Override
    public List<String> getEmailAddressList() {
        return emailAddressList;
    }

    @Override
    public List<IM800NativeContactPhoneNumber> getPhoneNumberList() {
        return phoneNumberList;
    }

    @Override
    public boolean isM800User() {
        return isM800User;
    }

}
