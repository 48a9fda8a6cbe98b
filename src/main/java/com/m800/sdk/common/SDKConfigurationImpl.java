/*
 * Holds the settings an application supplies to start the SDK as plain fields with getters and
 * setters, and decides whether a new configuration differs enough to need a restart.
 * needToRestartWithNewConfiguration compares only the eight string settings. The context, both
 * certificate files and the call server list are ignored there, so a change to only those reports
 * that no restart is needed. toString feeds the debug lines that the comparison writes.
 */
package com.m800.sdk.common;

import android.content.Context;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.m800.msme.api.M800ClientConfiguration;
import com.m800.sdk.M800SDKConfiguration;
import com.elvavo.ElvavoLog;

import java.io.File;

/**
 * Internal implementation of M800SDKConfiguration
 */
public class SDKConfigurationImpl implements M800SDKConfiguration{

	/**
	 * Only setAppliationContext writes this, and it stores the context's application context, so
	 * this object keeps no Activity or Service alive.
	 */
	private Context applicationContext = null;

    private String applicationIdentifier = null;
    private String applicationKey = null;
    private String applicationVersion = null;

	private String developerKey = null;
	private String carrier = null;
	private String capabilities = null;
	private String expiration = null;

    private String capabilitiesSignature = null;

	/**
	 * The certificate files appear as absolute paths in toString but take no part in the restart
	 * decision.
	 */
	private File certificateFileForIM = null;
	private File certificateFileForCall = null;

    /**
     * The array reference is stored as passed in, with no copy, so later changes to the caller's
     * array show here. It is left out of both the restart check and toString.
     */
    private M800ClientConfiguration.ServerConfig[] callClientResources;

    @Override
    public Context getApplicationContext() {
		return applicationContext;
	}

    @Override
    public void setAppliationContext(Context context) {
		// A null context throws NullPointerException here, because getApplicationContext is called
		// on it.
		applicationContext = context.getApplicationContext();
	}

    @Override
    public String getApplicationIdentifier() {
        return applicationIdentifier;
    }

    @Override
    public void setApplicationIdentifier(String applicationIdentifier) {
        this.applicationIdentifier = applicationIdentifier;
    }

    @Override
    public String getApplicationKey() {
        return applicationKey;
    }

    @Override
    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    @Override
    public String getCapabilities() {
        return capabilities;
    }

    @Override
    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    @Override
    public String getCapabilitiesSignature() {
        return capabilitiesSignature;
    }

    @Override
    public void setCapabilitiesSignature(String capabilitiesSignature) {
        this.capabilitiesSignature = capabilitiesSignature;
    }

    @Override
    public String getCarrier() {
        return carrier;
    }

    @Override
    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

	@Override
	public String getDeveloperKey() {
		return developerKey;
	}

	@Override
	public void setDeveloperKey(String developerKey) {
		this.developerKey = developerKey;
	}

    @Override
    public String getExpiration() {
        return expiration;
    }

    @Override
    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    @Override
    public String getApplicationVersion() {
        return applicationVersion;
    }

    @Override
    public void setApplicationVersion(String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    @Override
    public File getCertificateFileForIM() {
        return certificateFileForIM;
    }

    @Override
    public void setCertificateFileForIM(File certificateFileForIM) {
        this.certificateFileForIM = certificateFileForIM;
    }

    @Override
    public File getCertificateFileForCall() {
        return certificateFileForCall;
    }

    @Override
    public void setCertificateFileForCall(File certificateFileForCall) {
        this.certificateFileForCall = certificateFileForCall;
    }

    @Override
    public void setCallClientResources(M800ClientConfiguration.ServerConfig[] servers) {
        callClientResources = servers;
    }

    @Override
    public M800ClientConfiguration.ServerConfig[] getCallClientResources() {
        return callClientResources;
    }

    @Override
    public boolean needToRestartWithNewConfiguration(M800SDKConfiguration newConfig) {
        // A restart is assumed unless every compared field matches. For example, a new config that
        // differs only in certificateFileForIM or callClientResources still returns false.
        boolean  ret = true;
        // Both configurations' toString run here on every call, so newConfig must be non-null and
        // both must already have an application context set.
        ElvavoLog.debug("M800SDKConfiguration", "this=" + this.toString() + " newConfig=" + newConfig.toString());
        // Values are compared null-safely; a field unset on both sides matches, and a null on
        // only one side fails the match and means a restart.
        if( Objects.equal(getApplicationIdentifier(), newConfig.getApplicationIdentifier()) &&
            Objects.equal(getApplicationKey(), newConfig.getApplicationKey()) &&
            Objects.equal(getApplicationVersion(), newConfig.getApplicationVersion()) &&
            Objects.equal(getCarrier(), newConfig.getCarrier()) &&
            Objects.equal(getCapabilities(), newConfig.getCapabilities()) &&
            Objects.equal(getCapabilitiesSignature(), newConfig.getCapabilitiesSignature()) &&
            Objects.equal(getDeveloperKey(), newConfig.getDeveloperKey()) &&
            Objects.equal(getExpiration(), newConfig.getExpiration()) ) {
            ret = false;
        }
        ElvavoLog.debug("M800SDKConfiguration", "needToRestartWithNewConfiguration ret=" + String.valueOf(ret));
        return ret;
    }

    @Override
    public String toString() {
        // applicationContext is dereferenced directly, while the certificate files print as
        // absolute paths or null.
        return MoreObjects.toStringHelper(this)
                .add("context", applicationContext.toString())
                .add("applicationIdentifier", applicationIdentifier)
                .add("applicationKey", applicationKey)
                .add("applicationVersion", applicationVersion)
                .add("developerKey", developerKey)
                .add("carrier", carrier)
                .add("capabilities", capabilities)
                .add("capabilitiesSignature", capabilitiesSignature)
                .add("expiration", expiration)
                .add("certificateFileForIM", certificateFileForIM != null ? certificateFileForIM.getAbsolutePath() : null)
                .add("certificateFileForCall", certificateFileForCall != null ? certificateFileForCall.getAbsolutePath() : null)
                .toString();
    }
    
}
