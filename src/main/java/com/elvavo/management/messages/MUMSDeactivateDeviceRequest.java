/*
 * Request message that names a single device to deactivate by its target_device_id; toString logs
 * that id together with the inherited request id.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

/**
 * Jackson uses DeactivateDeviceRequest as the type name of this subtype.
 */
@JsonTypeName("DeactivateDeviceRequest")
public class MUMSDeactivateDeviceRequest extends MUMSRequest {

	/**
	 * Stored as given; this class makes no format or null check on it.
	 */
	private String target_device_id;

	public String getTargetDeviceId() {
		return target_device_id;
	}

	public void setTargetDeviceId(String target_device_id) {
		this.target_device_id = target_device_id;
	}

	@Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
        		.add("targetDeviceId",target_device_id)
                .add("requestId", requestId)
                .toString();
    }
}
