/*
 * Runs phone verification by an incoming call. Once the core invocation returns, the controller
 * tells its callback that the flow has started and sends an invoke request built from the current
 * request holder and the device identifiers. The invoke reply sets two static flags, and
 * incoming-call and call-end events are handled only while either flag is true. Each of those
 * events is sent to the helper at most once per request, guarded by holder timestamps that are
 * below zero until set. Fetching the final result starts when the call-end notice is acknowledged,
 * or on a connection error once the holder's isNotify2Done is set.
 */
package com.m800.phoneverification.impl.controller;

import com.m800.phoneverification.impl.response.AccessNumberResponse;
import com.m800.phoneverification.impl.response.CodeLengthResponse;
import com.m800.phoneverification.impl.response.CoreInvokeResponse;
import com.m800.phoneverification.impl.response.ProcessStatusResponse;
import com.m800.phoneverification.impl.response.ResultResponse;
import com.m800.phoneverification.impl.response.VerificationResultResponse;
import com.m800.phoneverification.api.M800VerificationError;
import com.m800.phoneverification.api.M800VerificationRecord;
import android.util.Log;
import com.m800.phoneverification.impl.M800DeviceHolder;
import com.m800.phoneverification.impl.M800VerificationHolder;
import com.m800.phoneverification.impl.connect.M800VerificationCallBack;

import javax.annotation.Nullable;

public class MTVerificationController extends M800VerificationControllerBase {
    private static final String DEBUG_TAG = "MTMO" + MTVerificationController.class.getSimpleName();
    /**
     * Set to true when the invoke reply is null, so call events can go ahead as if the invoke had
     * been accepted.
     */
    private static boolean mIsAssumingInvokeSuccess = false;
    /**
     * Holds getRequestInProcess from a non-null invoke reply; this flag or the one above must be
     * true before call events are forwarded.
     */
    private static boolean mIsInvokeSuccess = false;

    public MTVerificationController(M800VerificationHolder verificationHolder,
                                    M800DeviceHolder deviceHolder,
                                    M800ControllerCallback callback) {
        super(verificationHolder, deviceHolder, callback);
        // Both flags are static and shared by every instance, so building a controller clears
        // whatever an earlier one left in them.
        mIsAssumingInvokeSuccess =false;
        mIsInvokeSuccess = false;
    }

    /**
     * The reply to this request comes back through onInoked in the callback below; if the request
     * reference yields null, nothing is sent.
     */
    private void doInvocation(){
        M800VerificationHolder holder = mCurrentRequestRef.get();
        if (holder!= null) {
            m800VerificationHelper.invokeVerification(holder.authorizationToken,
                    holder.m800FlowMode,
                    mDeviceHolder.getSdkVersion(),
                    holder.requestId,
                    holder.countryCode,
                    holder.callCode,
                    holder.phoneNumber,
                    mVerificationCallback,
                    mDeviceHolder.getDeviceId(),
                    mDeviceHolder.getHomeMnc(),
                    mDeviceHolder.getHomeMcc(),
                    mDeviceHolder.getCurrentMnc(),
                    mDeviceHolder.getCurrentMcc(),
                    mDeviceHolder.getSubscriberId(),
                    holder.serviceUrl);
        }
    }

    /**
     * A negative incomingCallTimestamp marks the request as not yet notified. For example, -1 is
     * replaced by the event's timestamp (say 1000) and the helper is notified; a second call then
     * sees 1000, which is not below zero, and only logs.
     */
    private void doIncomingCallVerification(long incomingCallTimestamp,String callerIdentity){
        M800VerificationHolder holder = mCurrentRequestRef.get();
        if(holder !=null ) {
            if (holder.incomingCallTimestamp < 0) {
                holder.callerIdentity = callerIdentity;
                holder.incomingCallTimestamp = incomingCallTimestamp;
                m800VerificationHelper.notifyCallIncoming(holder.authorizationToken,
                        holder.requestId,
                        callerIdentity,
                        holder.callCode,
                        holder.phoneNumber,
                        mVerificationCallback,
                        holder.serviceUrl);
            } else {
                Log.d(DEBUG_TAG, "The current request has notify the incoming call already. Will do nothing.");
            }
        }
    }

    /**
     * Sends the caller identity and incoming timestamp stored by the incoming-call step, so that
     * step should run first. The same below-zero check makes call-end notification happen once per
     * request.
     */
    private void doEndCallVerification(long endCallTimestamp){
        M800VerificationHolder holder = mCurrentRequestRef.get();
        if(holder !=null ) {
            if (holder.endCallTimestamp < 0) {
                holder.endCallTimestamp =endCallTimestamp;
                m800VerificationHelper.notifyCallEnds(holder.authorizationToken,
                        holder.requestId,
                        holder.callerIdentity,
                        holder.callCode,
                        holder.phoneNumber,
                        holder.incomingCallTimestamp,
                        holder.serviceUrl,
                        mVerificationCallback);
            } else {
                Log.d(DEBUG_TAG, "The current request has notify the end of call already. Will do nothing.");
            }
        }else{
            Log.e(DEBUG_TAG, "No current request for doEndCallVerification");
        }

    }

    /**
     * The parameters are not used here: the invoke request reads its token, id and service URL
     * from the holder. The callback hears about the flow start before the request is sent.
     */
    @Override
    protected void onCoreInvoked(String requestId, String authorizationToken, String serviceUrl){
        M800ControllerCallback controllerCallback = mControllerCallbackRef.get();
        if(controllerCallback!=null){
            controllerCallback.onMTFlowStarted();
        }
        doInvocation();
    }

    @Override
    public void onUserReceiveIncomingCall(String callerIdentity, long incomingCallTimestamp) {
        // A null caller identity, or an invoke that has not been accepted or assumed, drops the
        // event with only a log.
        if(callerIdentity!=null&&(mIsInvokeSuccess||mIsAssumingInvokeSuccess)) {
            Log.d(DEBUG_TAG, "onUserReceiveIncomingCall");
            doIncomingCallVerification(incomingCallTimestamp, callerIdentity);
        }else{
            Log.e(DEBUG_TAG, "onUserReceiveIncomingCall but we cannot get the call number or mIsInvokeSuccess||mIsAssumingInvokeSuccess = false ");
        }
    }

    @Override
    public void onMTCallEnded(long callEndTime) {
        // Call end is dropped on the same flag check, so an end before the invoke reply arrives is
        // lost.
        if(mIsInvokeSuccess||mIsAssumingInvokeSuccess) {
            doEndCallVerification(callEndTime);
        }else{
            Log.e(DEBUG_TAG, "mIsInvokeSuccess||mIsAssumingInvokeSuccess = false! onMTCallEnded will not be handled.");
        }
    }

    /**
     * MO calls, code submission and resend do not apply to this flow and are left empty.
     */
    @Override
    public void onMOCallEnded(String identity, long lastCallTimeStamp) {

    }

    @Override
    public void submitVerificationCode(String code) {

    }

    @Override
    public void requestResendCode() {

    }

    @Override
    protected M800VerificationCallBack createVerificationCallBack() {
        return new M800VerificationCallBack() {
            @Override
            public void onInoked(@Nullable ProcessStatusResponse invokeResponse) {
                // A missing reply is taken as optimistic success rather than failure, so the call
                // events that follow are not blocked.
                if (invokeResponse == null) {
                    Log.d(DEBUG_TAG, "Having a null ProcessStatusResponse, set mIsAssumingInvokeSuccess = true");
                    mIsAssumingInvokeSuccess = true;
                } else {
                    // If the server says the request is not in process, the verification ends at
                    // once as failed and carries the server's failure reason.
                    mIsInvokeSuccess = invokeResponse.getRequestInProcess();
                    if (!mIsInvokeSuccess) {
                        M800VerificationRecord record = createVerificationRecord();
                        record.setSuccess(false);
                        record.setFailureReason(invokeResponse.getFailureReason());
                        onVerificationFinished(record);
                    }
                }
            }

            @Override
            public void onCoreInvoked(CoreInvokeResponse coreInvokeResponse) {
                MTVerificationController.super.onCoreInvoked(coreInvokeResponse);

            }

            @Override
            public void onCoreResultGot(VerificationResultResponse coreResultResponse) {
                MTVerificationController.super.onCoreResultGot(coreResultResponse);
            }

            // Nothing happens on this acknowledgement; the flow waits for the call to end.
            @Override
            public void onNotifiedIncomingCall(ProcessStatusResponse notifyResponse) {

            }

            @Override
            public void onNotifiedCallEnd(ProcessStatusResponse notifyResponse) {
               // The call-end acknowledgement is the trigger for asking for the final verification
               // result.
               getVerificationResult();
            }

            @Override
            public void onAccessNumberGot(AccessNumberResponse accessNumberResponse) {
                Log.e(DEBUG_TAG, "This is MT verification, should not have go to here!");
            }

            @Override
            public void onTwoFactorMethodConfirmed(ResultResponse twoFactorMethodConfirmationResponse) {

            }

            @Override
            public void onTwoFactorMethodInvoked(CodeLengthResponse twoFactorMethodInvocationResponse) {

            }

            @Override
            public void onError(String error) {
                MTVerificationController.this.onError(error);
            }

            @Override
            public void onError(M800VerificationError error) {
                MTVerificationController.this.onError(error);
            }

            @Override
            public void onConnectionError(String errorMessage) {
                // A connection error moves the flow on only when isNotify2Done is set on the
                // holder. Otherwise it is only logged and the flow stays where it is.
                M800VerificationHolder holder = MTVerificationController.this.mCurrentRequestRef.get();
                if(holder!=null) {
                    if (holder.isNotify2Done) {
                        MTVerificationController.this.getVerificationResult();
                    } else {
                        Log.e(DEBUG_TAG, "Connection error isNotify2Done = false");
                    }
                }
            }
        };
    }

}
