/*
 * Message carrying a MUMSMobileDevice, a rates version string and a source IP string in addition
 * to the base request fields. The name on the class becomes its "@type" value in JSON.
 */
package com.elvavo.management.messages;

import com.elvavo.management.messages.dto.MUMSMobileDevice;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * Logs the user in to the management service after the XMPP login.
 */
@JsonTypeName("UserLoginRequest")
public class MUMSUserLoginRequest extends MUMSRequest {

    private MUMSMobileDevice deviceInformation;
    /**
     * Kept as an opaque string; nothing in this class parses or compares it.
     */
    private String ratesVersion;
    /**
     * The JSON property is sourceIP, taken from the getter name; no format check is done here.
     */
    private String sourceIP;

    public MUMSMobileDevice getDeviceInformation() {
        return deviceInformation;
    }

    public void setDeviceInformation(MUMSMobileDevice deviceInformation) {
        this.deviceInformation = deviceInformation;
    }

    public String getRatesVersion() {
        return ratesVersion;
    }

    public void setRatesVersion(String ratesVersion) {
        this.ratesVersion = ratesVersion;
    }

    public String getSourceIP() {
        return sourceIP;
    }

    public void setSourceIP(String sourceIP) {
        this.sourceIP = sourceIP;
    }

    @Override
    public String toString() {
        // Prints the nested device object through its own toString.
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("username", username)
                .add("carrierName", carrierName)
                .add("deviceInformation", deviceInformation)
                .add("ratesVersion", ratesVersion)
                .add("sourceIP", sourceIP)
                .toString();
    }
}
