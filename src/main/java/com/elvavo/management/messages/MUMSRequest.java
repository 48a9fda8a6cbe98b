/*
 * Abstract base shared by the request messages: five protected strings that each subclass reads
 * directly and exposes through plain getters and setters, and one Jackson type setting applied to
 * the subclasses. Nothing checks or fills these fields, so each stays null until a caller or
 * Jackson sets it. Subclasses override toString, and each picks which of these fields to print.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.MoreObjects;

import java.io.Serializable;

/**
 * Base of every management request. The JSON carries the subtype's @JsonTypeName in "@type", so
 * the server can tell the requests apart.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@type")
public abstract class MUMSRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Protected, so subclasses print these directly in their toString without calling the getters.
     */
    protected String requestId;
    protected String applicationKey;
    protected String username;
    protected String carrierName;
    protected String deviceId;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public void setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public String toString() {
        // Uses the runtime class's simple name, so a subclass that does not override this still
        // prints its own name with all five fields.
        return MoreObjects.toStringHelper(this)
                .add("requestId", requestId)
                .add("applicationKey", applicationKey)
                .add("username", username)
                .add("carrierName", carrierName)
                .add("deviceId", deviceId)
                .toString();
    }
}
