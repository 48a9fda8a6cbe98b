/*
 * Runs the mobile-originated flow, in which the phone itself calls a number supplied by the
 * server. After the core invocation, onCoreInvoked fetches an access number, and onAccessNumberGot
 * stores it in mAccessNumber and sends the MO invocation. When the server reports the request in
 * progress, onInoked schedules the outgoing call after the owner's delay. When the call ends,
 * onMOCallEnded notifies the server once, onNotifiedCallEnd queries the result, and
 * onCoreResultGot finishes the record. The code-entry and incoming-call hooks do nothing in this
 * controller.
 */
package com.m800.phoneverification.impl.controller;

import com.m800.phoneverification.impl.response.AccessNumberResponse;
import com.m800.phoneverification.impl.response.CodeLengthResponse;
import com.m800.phoneverification.impl.response.CoreInvokeResponse;
import com.m800.phoneverification.impl.response.ProcessStatusResponse;
import com.m800.phoneverification.impl.response.ResultResponse;
import com.m800.phoneverification.impl.response.VerificationResultResponse;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.m800.phoneverification.api.M800FlowMode;
import com.m800.phoneverification.api.M800VerificationError;
import com.m800.phoneverification.api.M800VerificationProgressCallback;
import com.m800.phoneverification.api.M800VerificationRecord;
import android.util.Log;
import com.m800.phoneverification.impl.M800DeviceHolder;
import com.m800.phoneverification.impl.M800VerificationHolder;
import com.m800.phoneverification.impl.connect.M800VerificationCallBack;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nonnull;

public class MOVerificationController extends M800VerificationControllerBase {

    private static final String DEBUG_TAG = "MTMO" + MOVerificationController.class.getSimpleName();
    /**
     * Set only by onAccessNumberGot and read when the invocation reply arrives. It stays null
     * until then, and a null passed to makeMOOutgoingCall ends the flow with
     * CannotGetAccessNumber.
     */
    private String mAccessNumber = null;

    public MOVerificationController(M800VerificationHolder request, M800DeviceHolder deviceHolder, M800ControllerCallback callback) {
        super(request,deviceHolder,callback);
    }

    @Override
    public void requestResendCode() {

    }

    @Override
    public void submitVerificationCode(String phoneVerificationCode) {

    }

    /**
     * Sends the MO invocation with the token and service URL stored by the core step. The reply
     * comes back in onInoked.
     */
    private void doInvocation() {
        M800VerificationHolder m800VerificationHolder = mCurrentRequestRef.get();
        if (m800VerificationHolder != null) {
            m800VerificationHelper.invokeVerification(
                    m800VerificationHolder.authorizationToken,
                    m800VerificationHolder.m800FlowMode,
                    mDeviceHolder.getSdkVersion(),
                    m800VerificationHolder.requestId,
                    m800VerificationHolder.countryCode,
                    m800VerificationHolder.callCode,
                    m800VerificationHolder.phoneNumber,
                    mVerificationCallback,
                    mDeviceHolder.getDeviceId(),
                    mDeviceHolder.getHomeMnc(),
                    mDeviceHolder.getHomeMcc(),
                    mDeviceHolder.getCurrentMnc(),
                    mDeviceHolder.getCurrentMcc(),
                    mDeviceHolder.getSubscriberId(),
                    m800VerificationHolder.serviceUrl);
        } else {
            Log.d(DEBUG_TAG, "currentRequest no longer exist");
        }
    }

    /**
     * Needs both the holder and the controller callback, which supplies the roaming flag sent
     * along with the country code. If either is gone, this only logs, so no record is produced.
     */
    private void getAccessNumber() {
        M800VerificationHolder m800VerificationHolder = mCurrentRequestRef.get();
        M800ControllerCallback controllerCallback = mControllerCallbackRef.get();
        if (m800VerificationHolder != null && controllerCallback != null) {
            boolean isRomaing = controllerCallback.isRoaming();
            m800VerificationHelper.getAccessNumber(m800VerificationHolder.countryCode, isRomaing, m800VerificationHolder.serviceUrl, mVerificationCallback);
        } else {
            Log.d(DEBUG_TAG, "currentRequest no longer exist");
        }
    }

    @Override
    public void onUserReceiveIncomingCall(String incomingCallNumber, long incomingCallTimeStamp) {

    }

    @Override
    public void onMTCallEnded(long endCallTimestamp) {

    }

    /**
     * Places the verification call to the access number, and any failure before scheduling ends
     * the flow through onError. With no controller callback the error is
     * FailedToMakeMOOutgoingCall. A missing holder or number gives CannotGetAccessNumber, and an
     * absent SIM gives NoSIMCard. A missing context, or no system dialer among several handlers,
     * gives FailedToMakeMOOutgoingCall.
     */
    private void makeMOOutgoingCall(final String accessNumber) {
        final M800VerificationHolder m800VerificationHolder = mCurrentRequestRef.get();
        M800ControllerCallback controllerCallback = mControllerCallbackRef.get();
        if (controllerCallback == null) {
            Log.e(DEBUG_TAG, "controllerCallback no longer exist");
            onError(M800VerificationError.FailedToMakeMOOutgoingCall);
            return;
        }
        // The call-state listener is switched on before the number and context are checked, and it
        // stays on if any later check fails.
        controllerCallback.setCallStateListenerEnable(true);

        Context context = null;
        // The literal text "null" counts as no number, just like null or an empty string. A
        // missing holder also lands in the CannotGetAccessNumber branch.
        if (m800VerificationHolder != null && accessNumber != null && accessNumber.equals("null") == false && accessNumber.isEmpty() == false) {
            m800VerificationHolder.accessNumber = accessNumber;
            WeakReference<M800VerificationProgressCallback> delegateRef = m800VerificationHolder.progressCallbackRef;
            M800VerificationProgressCallback progressCallback = delegateRef.get();
            if (progressCallback != null) {
                // The context comes from the progress callback. If that weak reference has been
                // cleared there is no context, and the call fails.
                context = progressCallback.getContext();
            }

            if (context != null) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                    Log.e(DEBUG_TAG, "Cannot make call on this device." + M800VerificationError.NoSIMCard.getDescription());
                    onError(M800VerificationError.NoSIMCard);
                } else {
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri data = Uri.parse("tel:" + m800VerificationHolder.accessNumber);
                    intent.setData(data);

                    // check whether it can resolve only one activity or multiple activities
                    List<ResolveInfo> infoList = context.getPackageManager().queryIntentActivities(intent, 0);
                    // With zero or one handler the intent stays implicit. With several, the first
                    // handler from com.android.phone (compared ignoring case) or
                    // com.android.server.telecom (exact match) is set as the component, so the
                    // intent goes straight to that activity.
                    if (infoList.size() > 1) {
                        for (ResolveInfo info : infoList) {
                            ActivityInfo activityInfo = info.activityInfo;
                            String activityPkg = activityInfo.applicationInfo.packageName;
                            ComponentName name = new ComponentName(activityPkg, activityInfo.name);
                            if ("com.android.phone".equalsIgnoreCase(activityPkg) || "com.android.server.telecom".equals(activityPkg)) {
                                intent.setComponent(name);
                                break;
                            }
                        }

                        // If none of several handlers is one of those packages, the flow ends
                        // instead of launching an unpinned intent.
                        if (intent.getComponent() == null) {
                            Log.e(DEBUG_TAG, M800VerificationError.FailedToMakeMOOutgoingCall.getDescription());
                            onError(M800VerificationError.FailedToMakeMOOutgoingCall);
                            return;
                        }
                    }


                    final Context finalContext = context;
                    // A new named Timer is created for each call. The task cancels it on its first
                    // run, so the timer's background thread ends after the single launch.
                    final Timer timer = new Timer("DelayMakeMOCall");
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            // The request is checked again when the timer fires. If it was
                            // released during the delay, no call is made and no error is reported.
                            if (mCurrentRequestRef.get() != null) {
                                finalContext.startActivity(intent);
                            } else {
                                Log.e(DEBUG_TAG, "Won't make any outgoing call and no error message would be delivered, the request is no longer exist.");
                            }
                        }
                    };

                    // getMOCallDelay is the delay in milliseconds; for example, 2000 starts the
                    // call about two seconds later.
                    timer.schedule(timerTask, controllerCallback.getMOCallDelay());
                    Log.d(DEBUG_TAG, "Start Call with delay : " + controllerCallback.getMOCallDelay());
                }
            } else {
                Log.e(DEBUG_TAG, "Cannot get start making MO outgoing call");
                onError(M800VerificationError.FailedToMakeMOOutgoingCall);
            }
        } else {
            Log.e(DEBUG_TAG, "accessNumber " + (accessNumber == null ? "null" : accessNumber));
            onError(M800VerificationError.CannotGetAccessNumber);
        }
    }

    /**
     * A negative endCallTimestamp on the holder means the call end has not been reported yet. The
     * first call stores the timestamp and notifies the server, and later calls only log, so the
     * server hears once per request.
     */
    private void doCallOutVerification(long endCallTimestamp, String outcomingCallNumber) {
        M800VerificationHolder m800VerificationHolder = mCurrentRequestRef.get();
        if (m800VerificationHolder != null) {
            if (m800VerificationHolder.endCallTimestamp < 0) {
                m800VerificationHolder.endCallTimestamp = endCallTimestamp;
                m800VerificationHelper.notifyCallOut(
                        m800VerificationHolder.authorizationToken,
                        m800VerificationHolder.requestId,
                        outcomingCallNumber,
                        m800VerificationHolder.callCode,
                        m800VerificationHolder.phoneNumber,
                        m800VerificationHolder.endCallTimestamp,
                        m800VerificationHolder.serviceUrl,
                        mVerificationCallback);
            } else {
                Log.d(DEBUG_TAG, "The current request has notify the end of outgoing call already. Will do nothing.");
            }
        } else {
            Log.d(DEBUG_TAG, "currentRequest no longer exist");
        }
    }

    @Override
    public void onMOCallEnded(String outcomingCallNumber, long outgoingCallTimeStamp) {
        Log.d(DEBUG_TAG, "onMOCallEnded");
        M800VerificationHolder m800VerificationHolder = mCurrentRequestRef.get();
        if (m800VerificationHolder != null) {
            // Set before notifying, so that a later connection error queries the result instead of
            // failing the flow.
            m800VerificationHolder.isMOCallEnded = true;
            doCallOutVerification(outgoingCallTimeStamp, outcomingCallNumber);
        } else {
            Log.d(DEBUG_TAG, "currentRequest no longer exist");
        }
    }

    /**
     * The base class has already stored the token and service URL on the holder, so fetching the
     * access number is the next step.
     */
    @Override
    protected void onCoreInvoked(String requestId, String authorizationToken, String serviceUrl) {
        getAccessNumber();
    }

    @Override
    protected M800VerificationCallBack createVerificationCallBack() {
        M800VerificationCallBack callback = new M800VerificationCallBack() {
            @Override
            public void onInoked(@Nonnull ProcessStatusResponse response) {
                // A reply saying the request is not in process ends the flow with a failed record
                // carrying the server's reason. Otherwise the outgoing call is attempted with the
                // stored access number.
                boolean isInProgress = response.getRequestInProcess();
                if (!isInProgress) {
                    Log.e(DEBUG_TAG, "isInProgress = false");
                    M800VerificationRecord m800VerificationRecord = createVerificationRecord();
                    m800VerificationRecord.setSuccess(false);
                    m800VerificationRecord.setFailureReason(response.getFailureReason());
                    onVerificationFinished(m800VerificationRecord);
                } else {
                    makeMOOutgoingCall(mAccessNumber);
                }
            }

            @Override
            public void onTwoFactorMethodInvoked(CodeLengthResponse twoFactorMethodInvocationResponse) {

            }

            @Override
            public void onCoreInvoked(CoreInvokeResponse coreInvokeResponse) {
                // Routes through the base class, so the reply is checked and stored before this
                // controller's onCoreInvoked(String, String, String) runs.
                MOVerificationController.super.onCoreInvoked(coreInvokeResponse);
            }

            @Override
            public void onCoreResultGot(VerificationResultResponse coreResultResponse) {
                MOVerificationController.super.onCoreResultGot(coreResultResponse);
            }

            @Override
            public void onNotifiedIncomingCall(ProcessStatusResponse response) {
                Log.e(DEBUG_TAG, "Should not have go to here: onNotifiedIncomingCall");
            }

            @Override
            public void onNotifiedCallEnd(ProcessStatusResponse notifyResponse) {
                // Once the server has the call-end notice, the result is queried, and it arrives
                // in onCoreResultGot.
                getVerificationResult();
            }

            @Override
            public void onAccessNumberGot(AccessNumberResponse response) {
                String accessNumber = response.getAccessNumber();
                // A null or empty number ends the flow with CannotGetAccessNumber.
                if (accessNumber != null && !accessNumber.isEmpty()) {
                    mAccessNumber = accessNumber;
                    doInvocation();
                } else {
                    onError(M800VerificationError.CannotGetAccessNumber);
                }
            }

            @Override
            public void onTwoFactorMethodConfirmed(ResultResponse twoFactorMethodConfirmationResponse) {

            }

            @Override
            public void onError(String reason) {
                MOVerificationController.this.onError(reason);
            }

            @Override
            public void onError(M800VerificationError error) {
                MOVerificationController.this.onError(error);
            }

            // Connection errors are handled by phase. After the MO call has ended the result is
            // still queried, and before that the flow fails with the reason. In any other flow
            // mode the error is only logged, and with no holder nothing happens.
            @Override
            public void onConnectionError(String reason) {
                M800VerificationHolder m800VerificationHolder = mCurrentRequestRef.get();
                if(m800VerificationHolder != null){
                    if(m800VerificationHolder.m800FlowMode == M800FlowMode.MobileOriginated){
                        if(m800VerificationHolder.isMOCallEnded == true) {
                            getVerificationResult();
                        }else{
                            onError(reason);
                        }
                    }else{
                        Log.e(DEBUG_TAG, "Not MO call?!");
                    }
                }
            }
        };

        return callback;
    }

}
