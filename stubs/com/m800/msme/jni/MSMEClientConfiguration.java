// Stand-in for the call engine's native binding (SWIG classes of libmsmeVie, not served). It is the
// call audio device: calls go through their states as the SDK drives them, with no media.
package com.m800.msme.jni;

import java.util.ArrayList;
import java.util.List;

/** The settings a client starts with. The stand-in registers the user on the resources given here. */
public class MSMEClientConfiguration {
    String username;
    String carrier;
    String password;
    final List<MSMEClientResource> resources = new ArrayList<MSMEClientResource>();
    private String logPath;
    private MSMELogsDestination logsDestination;
    private boolean enabledICE;
    private String audioProcessingFeatures;
    private String iceSettings;
    private String caCertPath;
    private int packetLossThreshold;
    private boolean sendDTMFWithSIPInfo;
    private boolean targetServerToMSS;
    private boolean autoRejectIncomingPushCallSinceBusy;
    private boolean callingWithoutRegistration;
    private boolean sessionTimer;
    private boolean playRingbackToneInEngine;

    public static MSMEClientConfiguration createConfiguration() {
        return new MSMEClientConfiguration();
    }

    public void setUsername(String username) { this.username = username; }
    public void setCarrier(String carrier) { this.carrier = carrier; }
    public void setPassword(String password) { this.password = password; }
    public void setResource(MSMEClientResource resource) { resources.add(resource); }
    public void setLogPath(String logPath) { this.logPath = logPath; }
    public void setLogsDestination(MSMELogsDestination destination) { this.logsDestination = destination; }
    public void setEnabledICE(boolean enabled) { this.enabledICE = enabled; }
    public void setAudioProcessingFeatures(String features) { this.audioProcessingFeatures = features; }
    public void setIceSettings(String iceSettings) { this.iceSettings = iceSettings; }
    public void setCaCertPath(String caCertPath) { this.caCertPath = caCertPath; }
    public void setPacketLossThreshold(int threshold) { this.packetLossThreshold = threshold; }
    public void setSupportSendDTMFWithSIPInfo(boolean enabled) { this.sendDTMFWithSIPInfo = enabled; }
    public void setTargetServerToMSS(boolean enabled) { this.targetServerToMSS = enabled; }
    public void setSupportAutoRejectIncomingPushCallSinceBusy(boolean enabled) { this.autoRejectIncomingPushCallSinceBusy = enabled; }
    public void setSupportCallingWithoutRegistration(boolean enabled) { this.callingWithoutRegistration = enabled; }
    public void setSupportSessionTimer(boolean enabled) { this.sessionTimer = enabled; }
    public void setSupportPlayRingbackToneInEngine(boolean enabled) { this.playRingbackToneInEngine = enabled; }
}
