/*
 * Shared base for flows that send a code to the device and then have it entered back. Core
 * invocation and resend both call the subclass's doCodeInvocation. A successful send reply is
 * stored, and its code length is passed to the controller callback so it can start waiting for the
 * code. submitVerificationCode hands the code to doCodeConfirmation. A positive confirmation
 * fetches the verification result, while a null or negative one is reported to the callback as a
 * failed code attempt. Call events are ignored.
 */
package com.m800.phoneverification.impl.controller;

import com.m800.phoneverification.impl.response.AccessNumberResponse;
import com.m800.phoneverification.impl.response.CodeLengthResponse;
import com.m800.phoneverification.impl.response.CoreInvokeResponse;
import com.m800.phoneverification.impl.response.ProcessStatusResponse;
import com.m800.phoneverification.impl.response.ResultResponse;
import com.m800.phoneverification.impl.response.VerificationResultResponse;
import com.m800.phoneverification.api.M800VerificationError;
import android.util.Log;
import com.m800.phoneverification.impl.M800DeviceHolder;
import com.m800.phoneverification.impl.M800VerificationHolder;
import com.m800.phoneverification.impl.connect.M800VerificationCallBack;

import javax.annotation.Nonnull;

public abstract class TwoMethodControllerBase extends M800VerificationControllerBase {
    private static final String DEBUG_TAG = "MTMO" + TwoMethodControllerBase.class.getSimpleName();
    /**
     * Set only when a send reports success, and replaced by each later successful resend.
     * Subclasses check it before confirming a code.
     */
    protected CodeLengthResponse mInvocationResponse = null;

    public TwoMethodControllerBase(M800VerificationHolder verificationHolder,
                                   M800DeviceHolder deviceHolder,
                                   M800ControllerCallback callback) {
        super(verificationHolder, deviceHolder, callback);
    }

    /**
     * Runs right after mInvocationResponse is stored, and needs the controller callback reference
     * to still be non-null.
     */
    private void onTwoFactorMethodInvoked() {
        M800ControllerCallback controllerCallback = mControllerCallbackRef.get();
        controllerCallback.startWaitingVerificationCode(mInvocationResponse.codeLength);
    }

    private void onCodeConfirmationFailed() {
        M800ControllerCallback controllerCallback = mControllerCallbackRef.get();
        controllerCallback.onVerifyingWithCodeFailed();
    }

    /**
     * Starting the flow sends the first code. The parameters are unused; subclasses read the
     * request data from the holder.
     */
    @Override
    protected void onCoreInvoked(String requestId, String authorizationToken, String serviceUrl){
        doCodeInvocation();
    }

    /**
     * Call events belong to call-based flows and are left empty in this base.
     */
    @Override
    public void onUserReceiveIncomingCall(String callerIdentity, long incomingCallTimestamp) {

    }

    @Override
    public void onMTCallEnded(long callEndTime) {

    }

    @Override
    public void onMOCallEnded(String identity, long lastCallTimeStamp) {

    }

    @Override
    public void submitVerificationCode(String code) {
        doCodeConfirmation(code);
    }

    /**
     * Resending goes through the same send path, and a new successful reply replaces the stored
     * code length.
     */
    @Override
    public void requestResendCode() {
        doCodeInvocation();
    }

    @Override
    protected M800VerificationCallBack createVerificationCallBack() {
        return new M800VerificationCallBack() {
            @Override
            public void onInoked( @Nonnull ProcessStatusResponse invokeResponse) {

            }

            @Override
            public void onCoreInvoked(CoreInvokeResponse coreInvokeResponse) {
                TwoMethodControllerBase.super.onCoreInvoked(coreInvokeResponse);

            }

            @Override
            public void onCoreResultGot(VerificationResultResponse coreResultResponse) {
                TwoMethodControllerBase.super.onCoreResultGot(coreResultResponse);
            }

            @Override
            public void onNotifiedIncomingCall(ProcessStatusResponse notifyResponse) {

            }

            @Override
            public void onNotifiedCallEnd(ProcessStatusResponse notifyResponse) {

            }

            @Override
            public void onAccessNumberGot(AccessNumberResponse accessNumberResponse) {
                Log.e(DEBUG_TAG, "This is MT verification, should not have go to here!");
            }

            @Override
            public void onTwoFactorMethodConfirmed(ResultResponse twoFactorMethodConfirmationResponse) {
                // A null reply counts as a wrong code, the same as a false result. Only a true
                // result moves on to fetching the final result.
                if(twoFactorMethodConfirmationResponse==null
                        ||!twoFactorMethodConfirmationResponse.getResult()) {
                    onCodeConfirmationFailed();
                }else{
                    getVerificationResult();
                }

            }

            @Override
            public void onTwoFactorMethodInvoked(CodeLengthResponse twoFactorMethodInvocationResponse) {
                // A false result goes through the error path as FailToSendCodeToDevice, and
                // mInvocationResponse keeps its earlier value.
                if(twoFactorMethodInvocationResponse.getResult()) {
                    mInvocationResponse = twoFactorMethodInvocationResponse;
                    TwoMethodControllerBase.this.onTwoFactorMethodInvoked();
                }else{
                    onError(M800VerificationError.FailToSendCodeToDevice);
                }
            }

            @Override
            public void onError(String error) {
                TwoMethodControllerBase.this.onError(error);
            }

            @Override
            public void onError(M800VerificationError error) {
                TwoMethodControllerBase.this.onError(error);
            }

            // Connection errors are passed on as ordinary errors here, with no attempt to fetch
            // the result.
            @Override
            public void onConnectionError(String errorMessage) {
               onError(errorMessage);
            }
        };
    }
    /**
     * Subclasses send the code over their own channel and confirm the entered code, both using the
     * current request in the holder.
     */
    abstract void doCodeInvocation();
    abstract void doCodeConfirmation(@Nonnull String code);
}
