/*
 * Version 2 remove-identity request with the same carrier identifier, country code and elvavoId
 * fields as MUMSUserAddIdentityRequestV2. It names the identity as a string rather than as a
 * MUMSUserIdentity object, and Jackson fills it through the no-argument constructor and setters.
 */
package com.elvavo.management.messages.v2;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.MUMSRequest;

@JsonTypeName("UserRemoveIdentityRequestV2")
public class MUMSUserRemoveIdentityRequestV2 extends MUMSRequest {

	private String carrierIdentifier;
	private String countryCode;
	private String elvavoId;
	/**
	 * Because this is a plain string, the JSON value for this property must be a scalar, not an
	 * object as in the add request.
	 */
	private String userIdentity;
	
	public MUMSUserRemoveIdentityRequestV2() {	}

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

	public String getUserIdentity() {
		return userIdentity;
	}

	public void setUserIdentity(String userIdentity) {
		this.userIdentity = userIdentity;
	}

	@Override
	public String toString() {
		// Mirrors the add request's output field for field, except that userIdentity is printed as
		// the raw string.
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
