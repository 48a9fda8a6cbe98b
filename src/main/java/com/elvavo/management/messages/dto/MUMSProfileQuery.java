/*
 * Serializable query for a user's profile. It names the user by username and carrier name, and it
 * holds a list of requested attribute names and an allAttributes flag.
 */
package com.elvavo.management.messages.dto;


import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Collection;

public class MUMSProfileQuery implements Serializable {

	private static final long serialVersionUID = 5290734956174461155L;

	private String username;
	private String carrierName;
	private Collection<String> requestedAttributes;
	/**
	 * False by default. This class does not check the flag against requestedAttributes, so both
	 * may be set, and how they combine is left to whatever code reads the query.
	 */
	private boolean allAttributes;
	
	/**
	 * Explicit no-argument constructor, so the query can be built empty and filled through its
	 * setters.
	 */
	public MUMSProfileQuery(){}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getCarrierName() {
		return carrierName;
	}

	public void setCarrierName(String carrierName) {
		this.carrierName = carrierName;
	}

	public Collection<String> getRequestedAttributes() {
		return requestedAttributes;
	}

	public void setRequestedAttributes(Collection<String> requestedAttributes) {
		this.requestedAttributes = requestedAttributes;
	}

	public boolean isAllAttributes() {
		return allAttributes;
	}

	public void setAllAttributes(boolean allAttributes) {
		this.allAttributes = allAttributes;
	}
	
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("username", username)
                .add("carrierName", carrierName)
                .add("requestedAttributes",requestedAttributes)
                .add("allAttributes", allAttributes)
                .toString();
    }

}
