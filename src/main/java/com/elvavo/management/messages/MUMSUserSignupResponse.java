/*
 * Response message returned after a user signup. It carries the resulting identity (elvavo id,
 * username, carrier name, phone number) and the password, device secret and SSO token. It also
 * holds profile and preference attributes, social and additional identities, provisioning data,
 * credit details, and capabilities, capsig and expires values. Every field is a plain value set
 * and read through accessors, with no validation or derivation between fields. toString lists all
 * eighteen fields plus the inherited request id.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSCreditInformation;
import com.elvavo.management.messages.dto.MUMSSocialIdentity;
import com.elvavo.management.messages.dto.SocialGraphEntry;
import com.elvavo.management.messages.enums.SignupLogicResult;

import java.util.Collection;

@JsonTypeName("UserSignupResponse")
public class MUMSUserSignupResponse extends MUMSResponse {
	/**
	 * Fixed so Java-serialized instances stay compatible across rebuilds while the field layout is
	 * unchanged.
	 */
	private static final long serialVersionUID = 6594160576568981016L;
	/**
	 * Collection setters in this class store the caller's instance itself, so later changes to
	 * that collection show through the getters.
	 */
	private Collection<MUMSAttribute> userProfile;
    private Collection<MUMSSocialIdentity> socialIdentities;

    private Collection<SocialGraphEntry> additionalIdentities;
    /**
     * Outcome of the signup logic; null until setSignupResult is called.
     */
    private SignupLogicResult signupResult;

    private String elvavoId;
    private String username;
    private String carrierName;
    /**
     * Held as a plain string in memory; toString is the only place that hides it.
     */
    private String password;
    private String e164PhoneNumber;
    /**
     * Masked in toString like password and deviceSecret.
     */
    private String ssoToken;
    /**
     * Provisioning bundle whose attribute and allocation lookups are done by
     * MUMSApplicationProvisionalInformation itself, not here.
     */
    private MUMSApplicationProvisionalInformation provisionalInformation;
    private Collection<MUMSAttribute> preferences;
    private String deviceSecret;
    /**
     * Credit snapshot; its status fields are raw int codes defined in MUMSCreditInformation.
     */
    private MUMSCreditInformation creditInfo;

    private String capabilities;
    private String capsig;
    /**
     * Primitive, so it reads 0 when never set; this class fixes neither its unit nor its epoch.
     */
    private long expires;
    
    /**
     * False unless setVerified is called with true.
     */
    private boolean verified;

    public boolean isVerified()
    {
    	return verified;
    }
    public void setVerified(boolean verify)
    {
    	verified = verify ;
    }
    
    
    public Collection<MUMSAttribute> getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(Collection<MUMSAttribute> userProfile) {
        this.userProfile = userProfile;
    }
    
    public Collection<MUMSSocialIdentity> getSocialIdentities() {
        return socialIdentities;
    }

    public void setSocialIdentities(Collection<MUMSSocialIdentity> socialIdentities) {
        this.socialIdentities = socialIdentities;
    }

    public Collection<SocialGraphEntry> getAdditionalIdentities() {
        return additionalIdentities;
    }

    public String getElvavoId() {
        return elvavoId;
    }

    public void setElvavoId(String elvavoId) {
        this.elvavoId = elvavoId;
    }

    public String getUsername() {
        return username;
    }
    
    public String getCarrierName() {
		return carrierName;
	}

	public void setCarrierName(String carrierName) {
		this.carrierName = carrierName;
	}

	public void setUsername(String username) {
        this.username = username;
    }

    public String getCapabilities() {
        return capabilities;
    }

	/**
	 * This pair and the getCapabilites/setCapabilites pair below read and write the same
	 * capabilities field, so a value set through either spelling is returned by both getters. Each
	 * pair is still a separate bean property name.
	 */
	public void setCapabilities(String capabilities) {
	    this.capabilities = capabilities;
	}
	
    public String getCapabilites() {
        return capabilities;
    }

    public void setCapabilites(String capabilites) {
        this.capabilities = capabilites;
    }

    public String getCapsig() {
        return capsig;
    }

    public void setCapsig(String sig) {
        this.capsig = sig;
    }

    public long getExpires() {
        return expires;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }
        
    /**
     * Stores the collection by reference, like the other collection setters.
     */
    public void setAdditionalIdentities(Collection<SocialGraphEntry> additionalIdentities) {
        this.additionalIdentities = additionalIdentities;
    }

    public SignupLogicResult getSignupResult() {
        return signupResult;
    }

    public void setSignupResult(SignupLogicResult signupResult) {
        this.signupResult = signupResult;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
    
    public String getE164PhoneNumber() {
        return e164PhoneNumber;
    }
    
    /**
     * No E.164 or any other format check is made; the string is stored as given.
     */
    public void setE164PhoneNumber(String e164PhoneNumber) {
        this.e164PhoneNumber = e164PhoneNumber;
    }
    
    public MUMSApplicationProvisionalInformation getProvisionalInformation() {
        return provisionalInformation;
    }

    public void setProvisionalInformation(MUMSApplicationProvisionalInformation provisionalInformation) {
        this.provisionalInformation = provisionalInformation;
    }

    public Collection<MUMSAttribute> getPreferences() {
        return preferences;
    }

    public void setPreferences(Collection<MUMSAttribute> preferences) {
        this.preferences = preferences;
    }

    public String getDeviceSecret() {
        return deviceSecret;
    }

    /**
     * Masked in toString; the stored value itself is kept unchanged.
     */
    public void setDeviceSecret(String deviceSecret) {
        this.deviceSecret = deviceSecret;
    }

    public String getSsoToken() {
        return ssoToken;
    }

    public void setSsoToken(String ssoToken) {
        this.ssoToken = ssoToken;
    }

    public MUMSCreditInformation getCreditInfo() {
        return creditInfo;
    }
    
    public void setCreditInfo(MUMSCreditInformation creditInfo) {
        this.creditInfo = creditInfo;
    }    

    @Override
    public String toString() {
        // A null secret stays null in the output, and a set one becomes ****. Logs therefore show
        // whether password, deviceSecret and ssoToken are present without printing them.
        // capabilities, capsig and all other fields are printed as they are.
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("socialIdentities", socialIdentities)
                .add("additionalIdentities", additionalIdentities)
                .add("signupResult", signupResult)
                .add("elvavoId", elvavoId)
                .add("username", username)
                .add("carrierName", carrierName)
                .add("password", password == null ? null : "****")
                .add("e164PhoneNumber", e164PhoneNumber)
                .add("provisionalInformation", provisionalInformation)
                .add("preferences", preferences)
                .add("deviceSecret", deviceSecret == null ? null : "****")
                .add("creditInfo", creditInfo)
                .add("ssoToken", ssoToken == null ? null : "****")
                .add("capabilities", capabilities)
                .add("capsig", capsig)
                .add("expires", expires)
                .add("verified", verified)
                .add("userProfile", userProfile)
                .toString();
    }

}
