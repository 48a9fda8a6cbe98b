/*
 * Address book entity that adds a collection of carriers strings to the inherited phone number and
 * contacts, and repeats all three in its toString.
 */
package com.elvavo.management.messages.dto;


import com.google.common.base.MoreObjects;

import java.util.Collection;

public class MUMSABUser extends MUMSABEntity {
	
	private static final long serialVersionUID = -6978547761855236598L;

	/**
	 * Stored by reference and null until set.
	 */
	private Collection<String> carriers;

    public Collection<String> getCarriers() {
		return carriers;
	}
	public void setCarriers(Collection<String> carriers) {
		this.carriers = carriers;
	}
	
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("phoneNumber", phoneNumber)
            .add("contactsInAddressBook", contactsInAddressBook)
            .add("carriers", carriers)
            .toString();
    }
}
