/*
 * Gson maps the JSON keys failureReason and requestInProcess onto these fields. A missing boolean
 * key leaves false, and a missing string leaves null.
 */
package com.m800.phoneverification.impl.response;

import com.google.gson.annotations.SerializedName;

public class ProcessStatusResponse {
	@SerializedName("failureReason")
	public String failureReason;
	@SerializedName("requestInProcess")
	public boolean requestInProcess;

	public String getFailureReason() {
		return failureReason;
	}

	public boolean getRequestInProcess() {
		return requestInProcess;
	}

}
