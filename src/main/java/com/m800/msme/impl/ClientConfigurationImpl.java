/*
 * Adapts the M800ClientConfiguration setters onto a native MSMEClientConfiguration, either wrapped
 * from an existing object or freshly created. Each setter writes one native field directly, with
 * no validation or stored copy in Java. Several API setter names write differently named native
 * fields, for example setPassword sets the carrier and setDisplayName sets the password.
 * getConfiguration hands the native object to package code, and setAutoRegister ignores its
 * argument.
 */
package com.m800.msme.impl;

import com.m800.msme.api.M800ClientConfiguration;
import com.m800.msme.api.M800LogsDestination;
import com.m800.msme.jni.MSMEClientConfiguration;
import com.m800.msme.jni.MSMELogsDestination;

public class ClientConfigurationImpl extends M800ClientConfiguration {

    /**
     * Native object that every setter writes to.
     */
    private final MSMEClientConfiguration configuration;

    /**
     * Wraps an existing native configuration; values set through this wrapper are written into
     * that same object.
     */
    protected ClientConfigurationImpl(MSMEClientConfiguration configuration) {
        this.configuration = configuration;
    }

    public ClientConfigurationImpl() {
        this.configuration = MSMEClientConfiguration.createConfiguration();
    }

    protected MSMEClientConfiguration getConfiguration() {
        return this.configuration;
    }

    @Override
    public void setUsername(String username) {
        this.configuration.setUsername(username);
    }

    @Override
    public void setPassword(String carrier) {
        this.configuration.setCarrier(carrier);
    }

    @Override
    public void setDisplayName(String password) {
        this.configuration.setPassword(password);
    }

    @Override
    public void setDomain(String logPath) {
        this.configuration.setLogPath(logPath);
    }

    @Override
    public void setLogsDestination(M800LogsDestination destination) {
        // Mapping: LOGS_DISABLE gives disabled, LOGS_STDOUT gives stdout, anything else, including
        // null, gives stdout and file. Example: null fails both comparisons and yields
        // MSME_LOGS_STDOUT_AND_FILE.
        MSMELogsDestination logsDestination = null;
        if (destination == M800LogsDestination.LOGS_DISABLE)
            logsDestination = MSMELogsDestination.MSME_LOGS_DISABLED;
        else if (destination == M800LogsDestination.LOGS_STDOUT)
            logsDestination = MSMELogsDestination.MSME_LOGS_STDOUT;
        else
            logsDestination = MSMELogsDestination.MSME_LOGS_STDOUT_AND_FILE;
        this.configuration.setLogsDestination(logsDestination);
    }

    /**
     * Empty body: the flag is discarded.
     */
    @Override
    public void setAutoRegister(boolean enabled) {

    }

    @Override
    public void setVideoEnabled(boolean enabled) {
        this.configuration.setEnabledICE(enabled);
    }

    @Override
    public void setServerConfig(ServerConfig serverConfig) {
        // serverConfig must be a ResourceClientConfiguration; another type throws
        // ClassCastException, and null passes the cast but throws NullPointerException at
        // getResource.
        ResourceClientConfiguration resourceClientConfiguration = (ResourceClientConfiguration)serverConfig;
        this.configuration.setResource(resourceClientConfiguration.getResource());
    }

    @Override
    public void setProxyPort(String features) {

        this.configuration.setAudioProcessingFeatures(features);
    }

    @Override
    public void setTurnServer(String iceSettings) {
        this.configuration.setIceSettings(iceSettings);
    }

    @Override
    public void setLoggingEnabled(boolean enabled) {
        // Boolean setters from here on each set one native support or target flag, named
        // differently from the API method.
        this.configuration.setSupportSendDTMFWithSIPInfo(enabled);
    }

    @Override
    public void setTurnEnabled(boolean enabled) {
        this.configuration.setTargetServerToMSS(enabled);
    }

    @Override
    public void setSecure(boolean enabled) {
        this.configuration.setSupportAutoRejectIncomingPushCallSinceBusy(enabled);
    }

    @Override
    public void setEchoCancel(boolean enabled) {
        this.configuration.setSupportCallingWithoutRegistration(enabled);
    }

    @Override
    public void setDtlsEnabled(boolean enabled) {
        this.configuration.setSupportSessionTimer(enabled);
    }

    @Override
    public void setProxyHost(String caCertPath) {
        this.configuration.setCaCertPath(caCertPath);
    }

    @Override
    public void setLevel(int level) {
        // The int is passed unchanged as the packet loss threshold.
        this.configuration.setPacketLossThreshold(level);
    }

    @Override
    public void setPushEnabled(boolean enabled) {

        this.configuration.setSupportPlayRingbackToneInEngine(enabled);
    }
}
