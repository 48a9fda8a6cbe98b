/*
 * Request message asking for all devices to be deactivated, with one include_this flag; toString
 * logs that flag together with the inherited request id.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

@JsonTypeName("DeactivateAllDevices")
public class MUMSDeactivateAllDevicesRequest extends MUMSRequest {
	/**
	 * A primitive, so it reads false when the setter is never called.
	 */
	private boolean include_this;

	public void setIncludeThis(boolean include_this){
		this.include_this = include_this;
	}
	
	public boolean isIncludeThis(){
		return this.include_this;
	}

	@Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
        		.add("include_this",include_this)
                .add("requestId", requestId)
                .toString();
    }
}
