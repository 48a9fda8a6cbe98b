/*
 * Serializable description of a mobile device. It holds hardware, OS, platform and unique
 * identifiers, subscriber numbers and mobile network codes, an application, extra attributes, and
 * language, resolution, CPU, RAM and time zone values. Each field has a plain getter and setter
 * with no validation and no derivation between fields, and toString prints all of them.
 */
package com.elvavo.management.messages.dto;


import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Collection;

public class MUMSMobileDevice implements Serializable {
	
	/**
	 * Fixed so Java-serialized devices stay readable across rebuilds while the field layout is
	 * unchanged.
	 */
	private static final long serialVersionUID = 7252882292528561321L;
	
	private String hardwareIdentifier;
	/**
	 * International mobile subscriber identity, kept as a string; its accessors sit near the end
	 * of the class.
	 */
	private String imsi;
	private String osIdentifier;
	private String uniqueIdentifier;
	private String platformIdentifier;
	/**
	 * Mobile country and network codes are strings, which keeps leading zeros; for example, an MNC
	 * of 01 stays 01 instead of becoming 1.
	 */
	private String currentMCC;
	private String currentMNC;
	/**
	 * The home pair describes the subscriber's home network, and the current pair describes the
	 * network in use. Comparing the two pairs is left to callers.
	 */
	private String homeMCC;
	private String homeMNC;
	/**
	 * The subscriber number, stored without any format check.
	 */
	private String msisdn;
    private MUMSApplication application;
    /**
     * Stored by reference and null until set.
     */
    private Collection<MUMSAttribute> attributes;
    
    /**
     * Language and resolution are free-form strings, and this class does no parsing on them.
     */
    private String language;
    private String resolution;
    /**
     * Float fields default to 0.0 when never set, and this class fixes no units for them.
     */
    private float  cpuClock;
    private float  ramSize;
    /**
     * Time zone as a free-form string; no parsing or validation is done here.
     */
    private String timezone;
    
	public String getHardwareIdentifier() {
		return hardwareIdentifier;
	}
	public void setHardwareIdentifier(String hardwareIdentifier) {
		this.hardwareIdentifier = hardwareIdentifier;
	}
	public String getOsIdentifier() {
		return osIdentifier;
	}
	public void setOsIdentifier(String osIdentifier) {
		this.osIdentifier = osIdentifier;
	}
	public String getUniqueIdentifier() {
		return uniqueIdentifier;
	}
	public void setUniqueIdentifier(String uniqueIdentifier) {
		this.uniqueIdentifier = uniqueIdentifier;
	}
	public String getPlatformIdentifier() {
		return platformIdentifier;
	}
	public void setPlatformIdentifier(String platformIdentifier) {
		this.platformIdentifier = platformIdentifier;
	}
	public String getCurrentMCC() {
		return currentMCC;
	}
	public void setCurrentMCC(String currentMCC) {
		this.currentMCC = currentMCC;
	}
	public String getCurrentMNC() {
		return currentMNC;
	}
	public void setCurrentMNC(String currentMNC) {
		this.currentMNC = currentMNC;
	}
	public String getHomeMCC() {
		return homeMCC;
	}
	public void setHomeMCC(String homeMCC) {
		this.homeMCC = homeMCC;
	}
	public String getHomeMNC() {
		return homeMNC;
	}
	public void setHomeMNC(String homeMNC) {
		this.homeMNC = homeMNC;
	}
	public String getMsisdn() {
		return msisdn;
	}
	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

    public MUMSApplication getApplication() {
        return application;
    }
    public void setApplication(MUMSApplication application) {
        this.application = application;
    }
    
    public Collection<MUMSAttribute> getAttributes() {
        return attributes;
    }
    public void setAttributes(Collection<MUMSAttribute> attributes) {
        this.attributes = attributes;
    }
	
	public String getLanguage() {
        return language;
    }
    public void setLanguage(String language) {
        this.language = language;
    }
    public String getResolution() {
        return resolution;
    }
    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public float getCpuClock() {
		return cpuClock;
	}
	public void setCpuClock(float cpuClock) {
		this.cpuClock = cpuClock;
	}
	public float getRamSize() {
		return ramSize;
	}
	public void setRamSize(float ramSize) {
		this.ramSize = ramSize;
	}

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }
    public String getImsi() {
        return imsi;
    }
    public String getTimezone() {
        return timezone;
    }
    public void setTimezone(String timezone) {
		this.timezone = timezone;
	}
	
    /**
     * Lists all seventeen fields, in an order that differs from their declaration order.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("hardwareIdentifier", hardwareIdentifier)
            .add("osIdentifier", osIdentifier)
            .add("uniqueIdentifier", uniqueIdentifier)
            .add("platformIdentifier", platformIdentifier)
            .add("currentMCC", currentMCC)
            .add("currentMNC", currentMNC)
            .add("homeMCC", homeMCC)
            .add("homeMNC", homeMNC)
            .add("msisdn", msisdn)
            .add("application", application)
            .add("attributes", attributes)
            .add("resolution", resolution)
            .add("cpuClock", cpuClock)
            .add("ramSize", ramSize)
            .add("imsi", imsi)
            .add("language", language)
            .add("timezone", timezone)
            .toString();
    }	
}
