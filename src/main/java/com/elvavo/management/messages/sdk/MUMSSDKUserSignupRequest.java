/*
 * SDK request signing a device up for a source network. It adds the network's id and display name,
 * the user's language, the SDK version, the bundle id and a MUMSMobileDevice description to the
 * common request fields. Every added field starts null and is filled through setters, and Jackson
 * identifies the class by the type name SDKUserSignupRequest.
 */
package com.elvavo.management.messages.sdk;

import com.elvavo.management.messages.MUMSRequest;
import com.elvavo.management.messages.dto.MUMSMobileDevice;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * SDK-mode sign-up of a device for a source network.
 */
@JsonTypeName("SDKUserSignupRequest")
public class MUMSSDKUserSignupRequest extends MUMSRequest {

    /**
     * Identifies the source network; the display name beside it is separate text, and the two are
     * set independently.
     */
    private String sourceNetworkId;
    private String sourceNetworkDisplayName;
    /**
     * Free-form string; nothing here checks it against a language code format.
     */
    private String language;
    /**
     * Kept as text, so versions compare as strings: "10.0" sorts before "9.0".
     */
    private String sdkVersion;
    private String bundleId;
    /**
     * Nested object held by reference, null when the client sends no device description.
     */
    private MUMSMobileDevice deviceInformation;

    public String getSourceNetworkId() {
        return sourceNetworkId;
    }

    public void setSourceNetworkId(String sourceNetworkId) {
        this.sourceNetworkId = sourceNetworkId;
    }

    public String getSourceNetworkDisplayName() {
        return sourceNetworkDisplayName;
    }

    public void setSourceNetworkDisplayName(String sourceNetworkDisplayName) {
        this.sourceNetworkDisplayName = sourceNetworkDisplayName;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public MUMSMobileDevice getDeviceInformation() {
        return deviceInformation;
    }

    public void setDeviceInformation(MUMSMobileDevice deviceInformation) {
        this.deviceInformation = deviceInformation;
    }

    @Override
    public String toString() {
        // Prints the three inherited request fields first, then the six added ones in declaration
        // order.
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("applicationKey", applicationKey)
                .add("deviceId", deviceId)
                .add("sourceNetworkId", sourceNetworkId)
                .add("sourceNetworkDisplayName", sourceNetworkDisplayName)
                .add("language", language)
                .add("sdkVersion", sdkVersion)
                .add("bundleId", bundleId)
                .add("deviceInformation", deviceInformation)
                .toString();
    }
}
