/*
 * Serializable address book entry that pairs a phone number with the contacts recorded for it. It
 * is also the base class for MUMSABUser.
 */
package com.elvavo.management.messages.dto;


import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Collection;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
public class MUMSABEntity implements Serializable {
	
	private static final long serialVersionUID = -3215719593824890440L;
	
	/**
	 * Protected so that subclasses can print these fields in their own toString without going
	 * through the getters.
	 */
	protected String phoneNumber;
	protected Collection<MUMSABContactInAddressBook> contactsInAddressBook;

    public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
    public Collection<MUMSABContactInAddressBook> getContactsInAddressBook() {
		return contactsInAddressBook;
	}
	public void setContactsInAddressBook(Collection<MUMSABContactInAddressBook> contactsInAddressBook) {
		this.contactsInAddressBook = contactsInAddressBook;
	}
	
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("phoneNumber", phoneNumber)
            .add("contactsInAddressBook", contactsInAddressBook)
            .toString();
    }
}
