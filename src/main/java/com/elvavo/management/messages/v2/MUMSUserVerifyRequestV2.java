/*
 * Version 2 verify request carrying a carrier identifier, a country code, a device id, the two
 * mode flags also found in MUMSUserSignupRequestV2, and a MUMSUserIdentity. Jackson builds it
 * through the no-argument constructor and setters. toString gives a MoreObjects summary for
 * logging.
 */
package com.elvavo.management.messages.v2;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.MUMSRequest;

@JsonTypeName("UserVerifyRequestV2")
public class MUMSUserVerifyRequestV2 extends MUMSRequest {

	private String carrierIdentifier;
	private String countryCode;
	private String deviceId;
	/**
	 * Primitive booleans, so omitted JSON values read as false.
	 */
	private boolean nonVerifiedMode;
	private boolean passiveValidation;
	private MUMSUserIdentity userIdentity;
	
	public MUMSUserVerifyRequestV2() {	}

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

	/**
	 * Overrides the MUMSRequest accessor, so code holding a MUMSRequest reference reads and writes
	 * this class's deviceId field, whatever the base class does with its own.
	 */
	@Override
	public String getDeviceId() {
		return deviceId;
	}

	@Override
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public boolean isNonVerifiedMode() {
		return nonVerifiedMode;
	}

	public void setNonVerifiedMode(boolean nonVerifiedMode) {
		this.nonVerifiedMode = nonVerifiedMode;
	}

	public boolean isPassiveValidation() {
		return passiveValidation;
	}

	public void setPassiveValidation(boolean passiveValidation) {
		this.passiveValidation = passiveValidation;
	}

	public MUMSUserIdentity getUserIdentity() {
		return userIdentity;
	}

	public void setUserIdentity(MUMSUserIdentity userIdentity) {
		this.userIdentity = userIdentity;
	}

	@Override
	public String toString() {
		// The deviceId printed here is this class's own field.
		return MoreObjects.toStringHelper(this)
					.add("requestId", requestId)
					.add("carrierIdentifier", carrierIdentifier)
					.add("countryCode", countryCode)
					.add("deviceId", deviceId)
					.add("nonVerifiedMode", nonVerifiedMode)
					.add("passiveValidation", passiveValidation)
					.add("userIdentity", userIdentity)
					.toString();
	}
}
