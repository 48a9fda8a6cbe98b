/*
 * Version 2 signup request carrying a carrier identifier, an elvavoId, SMS validation details, two
 * mode flags, an SDK version, a MUMSUserIdentity, a MUMSMobileDevice DTO, a network address
 * string, a selected language and a validation type. Jackson builds it through the no-argument
 * constructor and setters. toString lists each of its own twelve fields plus the inherited
 * requestId and applicationKey.
 */
package com.elvavo.management.messages.v2;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.MUMSRequest;
import com.elvavo.management.messages.dto.MUMSMobileDevice;

@JsonTypeName("UserSignupRequestV2")
public class MUMSUserSignupRequestV2 extends MUMSRequest {

	private String carrierIdentifier;
	private String elvavoId;
	/**
	 * smsValidationCode and validationRequestId are independent strings; nothing here checks that
	 * either or both are set.
	 */
	private String smsValidationCode;
	private String validationRequestId;
	/**
	 * Primitive flags default to false, so a JSON body that omits them gives false rather than
	 * null. The is-prefixed getters still map to properties named nonVerifiedMode and
	 * passiveValidation.
	 */
	private boolean nonVerifiedMode;
	private boolean passiveValidation;
	private String sdkVersion;
	
	private MUMSUserIdentity userIdentity;
	private MUMSMobileDevice mobileDevice;
	/**
	 * The address is kept as an unparsed string, not a java.net.InetAddress, so any format passes
	 * through unchecked.
	 */
	private String inetAddress;
	private String userSelectedLanguage;
	/**
	 * Free-form string with no enum or checks in this class.
	 */
	private String validationType;
	
	public MUMSUserSignupRequestV2() {	}

	public String getCarrierIdentifier() {
		return carrierIdentifier;
	}

	public void setCarrierIdentifier(String carrierIdentifier) {
		this.carrierIdentifier = carrierIdentifier;
	}

	public String getElvavoId() {
		return elvavoId;
	}

	public void setElvavoId(String elvavoId) {
		this.elvavoId = elvavoId;
	}

	public String getSmsValidationCode() {
		return smsValidationCode;
	}

	public void setSmsValidationCode(String smsValidationCode) {
		this.smsValidationCode = smsValidationCode;
	}
	
	public String getValidationRequestId() {
		return validationRequestId;
	}

	public void setValidationRequestId(String validationRequestId) {
		this.validationRequestId = validationRequestId;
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

	public String getSdkVersion() {
		return sdkVersion;
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public MUMSUserIdentity getUserIdentity() {
		return userIdentity;
	}

	public void setUserIdentity(MUMSUserIdentity userIdentity) {
		this.userIdentity = userIdentity;
	}

	public MUMSMobileDevice getMobileDevice() {
		return mobileDevice;
	}

	public void setMobileDevice(MUMSMobileDevice mobileDevice) {
		this.mobileDevice = mobileDevice;
	}

	public String getInetAddress() {
		return inetAddress;
	}

	public void setInetAddress(String inetAddress) {
		this.inetAddress = inetAddress;
	}

	public String getUserSelectedLanguage() {
		return userSelectedLanguage;
	}

	public void setUserSelectedLanguage(String userSelectedLanguage) {
		this.userSelectedLanguage = userSelectedLanguage;
	}
	
	public String getValidationType() {
		return validationType;
	}

	public void setValidationType(String validationType) {
		this.validationType = validationType;
	}

	@Override
	public String toString() {
		// Unlike the add and remove identity requests, this output leaves out username and
		// carrierName but includes applicationKey from MUMSRequest; mobileDevice and userIdentity
		// appear through their own toString.
		return MoreObjects.toStringHelper(this)
					.add("requestId", requestId)
					.add("carrierIdentifier", carrierIdentifier)
					.add("elvavoId", elvavoId)
					.add("smsValidationCode", smsValidationCode)
					.add("validationRequestId", validationRequestId)
					.add("nonVerifiedMode", nonVerifiedMode)
					.add("passiveValidation", passiveValidation)
					.add("applicationKey", applicationKey)
					.add("sdkVersion", sdkVersion)
					.add("userIdentity", userIdentity)
					.add("mobileDevice", mobileDevice)
					.add("inetAddress", inetAddress)
					.add("userSelectedLanguage", userSelectedLanguage)
					.add("validationType", validationType)
					.toString();
	}
}
