/*
 * Version 2 add-identity response returning an e164PhoneNumber string and a MUMSUserIdentity on
 * top of the MUMSResponse fields.
 */
package com.elvavo.management.messages.v2;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.MUMSResponse;

@JsonTypeName("UserAddIdentityResponseV2")
public class MUMSUserAddIdentityResponseV2 extends MUMSResponse {

	private String e164PhoneNumber;
	private MUMSUserIdentity userIdentity;

	public String getE164PhoneNumber() {
		return e164PhoneNumber;
	}

	/**
	 * The parameter name differs from the field, but Jackson derives the property name
	 * e164PhoneNumber from the setter name, so the JSON key is unaffected.
	 */
	public void setE164PhoneNumber(String elvavoPhoneNumber) {
		this.e164PhoneNumber = elvavoPhoneNumber;
	}

	public MUMSUserIdentity getUserIdentity() {
		return userIdentity;
	}

	public void setUserIdentity(MUMSUserIdentity userIdentity) {
		this.userIdentity = userIdentity;
	}

	@Override
	public String toString() {
		// requestId is inherited from MUMSResponse.
		return MoreObjects.toStringHelper(this)
				.add("requestId", requestId)
				.add("e164PhoneNumber", e164PhoneNumber)
				.add("userIdentity", userIdentity)
				.toString();
	}
}
