/*
 * Abstract receiver for verification request outcomes, with one method per kind of server response
 * plus three error entry points, all of which a subclass must implement.
 */
package com.m800.phoneverification.impl.connect;

import com.m800.phoneverification.impl.response.AccessNumberResponse;
import com.m800.phoneverification.impl.response.CodeLengthResponse;
import com.m800.phoneverification.impl.response.CoreInvokeResponse;
import com.m800.phoneverification.impl.response.ProcessStatusResponse;
import com.m800.phoneverification.impl.response.ResultResponse;
import com.m800.phoneverification.impl.response.VerificationResultResponse;
import com.m800.phoneverification.api.M800VerificationError;

public abstract class M800VerificationCallBack {
	/**
	 * Kept apart from both onError overloads, so implementers can treat connection failures
	 * separately from other errors.
	 */
	public abstract void onConnectionError(String err);

	/**
	 * onError is overloaded: this form takes a plain message and the next takes an
	 * M800VerificationError.
	 */
	public abstract void onError(String err);

	public abstract void onError(M800VerificationError error);

	public abstract void onAccessNumberGot(AccessNumberResponse accessNumber);

	public abstract void onInoked(ProcessStatusResponse response);

	public abstract void onCoreInvoked(CoreInvokeResponse response);

	public abstract void onCoreResultGot(VerificationResultResponse response);

	public abstract void onNotifiedIncomingCall(ProcessStatusResponse response);

	public abstract void onNotifiedCallEnd(ProcessStatusResponse response);
	
	public abstract void onTwoFactorMethodInvoked(CodeLengthResponse response);
	
	public abstract void onTwoFactorMethodConfirmed(ResultResponse response);


}
