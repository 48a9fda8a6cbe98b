/*
 * Settings for the SDK: application context, identifier and key, capabilities with expiration and
 * signature, and carrier. It also holds certificate files for calls and messaging, the developer
 * key, call server resources and the application version, plus a check for whether a new
 * configuration needs a restart.
 */
package com.m800.sdk;

import android.content.Context;

import com.m800.msme.api.M800ClientConfiguration;

import java.io.File;

public interface M800SDKConfiguration {
    Context getApplicationContext();

    void setAppliationContext(Context applicationContext) ;

    String getApplicationIdentifier();

    void setApplicationIdentifier(String applicationIdentifier);

    String getApplicationKey();

    void setApplicationKey(String applicationKey);

    String getExpiration();

    void setExpiration(String expiration);

    String getCapabilities();

    void setCapabilities(String capabilities);

    /**
     * IM800Utils.Security.createSignature takes the same capabilities, expiration and developer
     * key that this configuration holds.
     */
    String getCapabilitiesSignature();

    void setCapabilitiesSignature(String capabilitiesSignature);

    String getCarrier();

    void setCarrier(String carrier);

    public File getCertificateFileForCall();

    public void setCertificateFileForCall(File certificateFileForCall);

    public File getCertificateFileForIM();

    public void setCertificateFileForIM(File certificateFileForIM);

    public String getDeveloperKey();

    public void setDeveloperKey(String developerKey);

    public String toString();

    public M800ClientConfiguration.ServerConfig[] getCallClientResources();

    public void setCallClientResources(M800ClientConfiguration.ServerConfig[] callClientResources);

    public String getApplicationVersion();

    public void setApplicationVersion(String applicationVersion);

    /**
     * Takes the configuration currently in use, and each implementation decides what counts as
     * needing a restart.
     */
    boolean needToRestartWithNewConfiguration(M800SDKConfiguration currentConfiguration);
}
