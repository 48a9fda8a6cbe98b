/*
 * Serializable pair of phone number forms for one address book entry: the number as given and a
 * normalized form.
 */
package com.elvavo.management.messages.dto;


import com.google.common.base.MoreObjects;

import java.io.Serializable;

public class MUMSPhoneInAddressBook implements Serializable {

    private static final long serialVersionUID = 716269145217271431L;

    private String phoneNumber;
    
    /**
     * Set independently of phoneNumber. Nothing here derives one from the other, so the two can
     * disagree if only one is updated.
     */
    private String normalizedNumber;
 
    public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getNormalizedNumber() {
        return normalizedNumber;
    }

    public void setNormalizedNumber(String normalizedNumber) {
        this.normalizedNumber = normalizedNumber;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("phoneNumber", phoneNumber)
                .add("normalizedNumber", normalizedNumber)
                .toString();
    }
}
