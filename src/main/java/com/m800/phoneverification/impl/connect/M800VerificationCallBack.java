package com.m800.phoneverification.impl.connect;

import com.m800.phoneverification.api.M800VerificationError;
import com.m800.phoneverification.impl.responseblock.AccessNumberResponse;
import com.m800.phoneverification.impl.responseblock.CoreInvokeResponse;
import com.m800.phoneverification.impl.responseblock.CoreResultResponse;
import com.m800.phoneverification.impl.responseblock.InvokeResponse;
import com.m800.phoneverification.impl.responseblock.NotifyResponse;
import com.m800.phoneverification.impl.responseblock.TwoFactorMethodConfirmationResponse;
import com.m800.phoneverification.impl.responseblock.TwoFactorMethodInvocationResponse;

/**
 * Receives the outcome of each verification request, with one method per response kind.
 */
public abstract class M800VerificationCallBack {
	public abstract void onConnectionError(String err);

	/**
	 * Errors arrive either as text or as M800VerificationError, so implementers must handle both
	 * overloads.
	 */
	public abstract void onError(String err);

	public abstract void onError(M800VerificationError error);

	public abstract void onAccessNumberGot(AccessNumberResponse accessNumber);

	public abstract void onInoked(InvokeResponse response);

	public abstract void onCoreInvoked(CoreInvokeResponse response);

	public abstract void onCoreResultGot(CoreResultResponse response);

	public abstract void onNotifiedIncomingCall(NotifyResponse response);

	public abstract void onNotifiedCallEnd(NotifyResponse response);
	
	public abstract void onTwoFactorMethodInvoked(TwoFactorMethodInvocationResponse response);
	
	public abstract void onTwoFactorMethodConfirmed(TwoFactorMethodConfirmationResponse response);


}
