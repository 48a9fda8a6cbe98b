/*
 * Gson maps the JSON key result onto the field; a missing key leaves false.
 */
package com.m800.phoneverification.impl.response;

import com.google.gson.annotations.SerializedName;

public class ResultResponse {
	@SerializedName("result")
	public boolean result;

	public boolean getResult() {
		return result;
	}

}
