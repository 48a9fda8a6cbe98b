/*
 * Gson maps the JSON keys result and codeLength onto these fields; only result has a getter.
 */
package com.m800.phoneverification.impl.response;

import com.google.gson.annotations.SerializedName;

public class CodeLengthResponse {
	@SerializedName("result")
	public boolean result;
	@SerializedName("codeLength")
	public int codeLength;

	public boolean getResult() {
		return result;
	}

}
