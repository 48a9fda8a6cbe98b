/*
 * Mutable record of one verification run, kept in public fields that other code reads and updates
 * directly. The constructor stamps startTime with the current time and stores the request
 * identity, and the remaining fields are filled in as the flow proceeds.
 */
package com.m800.phoneverification.impl;

import com.m800.phoneverification.api.M800FlowMode;
import com.m800.phoneverification.api.M800VerificationProgressCallback;

import java.lang.ref.WeakReference;

public class M800VerificationHolder {
	/**
	 * -1 marks a timestamp that has not been recorded yet, while startTime is overwritten in the
	 * constructor.
	 */
	public long incomingCallTimestamp = -1;
	public long endCallTimestamp = -1;
	public long startTime = -1;
	public M800FlowMode m800FlowMode;
	public String requestId;
	public String bundleId;
	public String countryCode;
	public String callCode;
	public String phoneNumber;
	public String callerIdentity;
	public String accessNumber;
	public int trial;
	/**
	 * The weak reference does not keep the callback alive, so a reader must handle get() returning
	 * null once the callback has been collected.
	 */
	public WeakReference<M800VerificationProgressCallback> progressCallbackRef;
	public String serviceUrl;
	public String authorizationToken;

	public boolean isFlowResultDone;
	public boolean isMOCallEnded;
	public boolean isNotify2Done;

	public String incomingNumber;

	public boolean isAllowedToSubmitCode;
	public boolean isAllowedToResendCode;

	public int codeLength;

	public M800VerificationHolder(M800FlowMode mode, String requestId,
			String bundleId, String countryCode, String callCode,
			String phoneNumber, int trial,
			M800VerificationProgressCallback progressCallback) {
		startTime = System.currentTimeMillis();
		this.m800FlowMode = mode;
		this.requestId = requestId;
		this.bundleId = bundleId;
		this.countryCode = countryCode;
		this.callCode = callCode;
		this.phoneNumber = phoneNumber;
		this.trial = trial;
		this.isMOCallEnded = false;
		this.isFlowResultDone = false;
		this.progressCallbackRef = new WeakReference<M800VerificationProgressCallback>(
				progressCallback);
		// Both permissions start false. Fields the constructor does not touch, such as
		// isNotify2Done, codeLength and accessNumber, keep Java defaults of false, 0 or null.
		this.isAllowedToSubmitCode = false;
		this.isAllowedToResendCode = false;
	}

}
