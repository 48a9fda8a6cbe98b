/*
 * Version 2 add-identity request carrying a carrier identifier, a country code, an elvavoId and a
 * MUMSUserIdentity, alongside the inherited MUMSRequest fields. Jackson creates it through the
 * no-argument constructor and fills it through the setters. toString builds a Guava MoreObjects
 * summary for logging.
 */
package com.elvavo.management.messages.v2;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.MUMSRequest;

@JsonTypeName("UserAddIdentityRequestV2")
public class MUMSUserAddIdentityRequestV2 extends MUMSRequest {

	private String carrierIdentifier;
	private String countryCode;
	private String elvavoId;
	/**
	 * Structured identity object, unlike MUMSUserRemoveIdentityRequestV2, where userIdentity is a
	 * plain string.
	 */
	private MUMSUserIdentity userIdentity;
	
	public MUMSUserAddIdentityRequestV2() {	}

	public String getCarrierIdentifier() {
		return carrierIdentifier;
	}

	public void setCarrierIdentifier(String carrierIdentifier) {
		this.carrierIdentifier = carrierIdentifier;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getElvavoId() {
		return elvavoId;
	}

	public void setElvavoId(String elvavoId) {
		this.elvavoId = elvavoId;
	}

	public MUMSUserIdentity getUserIdentity() {
		return userIdentity;
	}

	public void setUserIdentity(MUMSUserIdentity userIdentity) {
		this.userIdentity = userIdentity;
	}

	@Override
	public String toString() {
		// requestId, username and carrierName come from MUMSRequest; userIdentity is rendered by
		// its own toString.
		return MoreObjects.toStringHelper(this)
					.add("requestId", requestId)
					.add("username", username)
					.add("carrierName", carrierName)
					.add("carrierIdentifier", carrierIdentifier)
					.add("countryCode", countryCode)
					.add("elvavoId", elvavoId)
					.add("userIdentity", userIdentity)
					.toString();
	}
}
