/*
 * Serializable wrapper around a string-to-string map of device attributes, with a getter, a setter
 * and toString.
 */
package com.elvavo.management.messages.dto;


import com.google.common.base.MoreObjects;

import java.io.Serializable;
import java.util.Map;

public class MUMSDeviceProfile implements Serializable {
	private static final long serialVersionUID = 8083183870379890988L;
	
	/**
	 * Kept by reference: the setter stores the caller's map and the getter returns it, so edits on
	 * either side are shared. Protected for subclass access.
	 */
	protected Map<String, String> deviceAttributes;

    public Map<String, String> getDeviceAttributes() {
		return deviceAttributes;
	}
	public void setDeviceAttributes(Map<String, String> deviceAttributes) {
		this.deviceAttributes = deviceAttributes;
	}
	
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
            .add("deviceAttributes", deviceAttributes)
            .toString();
    }		
	
}
