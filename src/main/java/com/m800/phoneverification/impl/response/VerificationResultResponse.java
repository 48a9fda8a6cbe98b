/*
 * Gson maps the JSON keys result and failureReason onto these fields. A missing result stays
 * false, and a missing failureReason stays null.
 */
package com.m800.phoneverification.impl.response;

import com.google.gson.annotations.SerializedName;

public class VerificationResultResponse {
	@SerializedName("result")
	public boolean result;
	@SerializedName("failureReason")
	public String failureReason;

	public boolean getResult() {
		return result;
	}
	
	public String getFailureReason() {
		return failureReason;
	}

}
