/*
 * Holds the state and steps that its verification controllers share. start() sends the core
 * invocation, and the reply arrives on the subclass's callback. onCoreInvoked(CoreInvokeResponse)
 * checks that reply, copies the token and service URL onto the request holder and hands control to
 * the subclass's onCoreInvoked(String, String, String). Result queries feed onCoreResultGot, and
 * both results and errors end in onVerificationFinished, which passes a record to the controller
 * callback. The request and the callback are reached only through weak references, so once either
 * is collected most steps stop or are only logged.
 */
package com.m800.phoneverification.impl.controller;

import com.m800.phoneverification.impl.response.CoreInvokeResponse;
import com.m800.phoneverification.impl.response.VerificationResultResponse;
import com.m800.phoneverification.api.M800VerificationError;
import com.m800.phoneverification.api.M800VerificationRecord;
import android.util.Log;
import com.m800.phoneverification.impl.M800DeviceHolder;
import com.m800.phoneverification.impl.M800VerificationHolder;
import com.m800.phoneverification.impl.connect.M800VerificationCallBack;
import com.m800.phoneverification.impl.connect.M800VerificationHelper;

import java.lang.ref.WeakReference;

public abstract class M800VerificationControllerBase {

    private static String DEBUG_TAG = "MTMO " + M800VerificationControllerBase.class.getSimpleName();

    /**
     * Read with get() at each step. A null result means the request has been released, and the
     * step stops there.
     */
    protected WeakReference<M800VerificationHolder> mCurrentRequestRef;

    protected WeakReference<M800ControllerCallback> mControllerCallbackRef;

    protected M800VerificationCallBack mVerificationCallback;

    /**
     * Copied at construction so the finish log can still name the request after the holder itself
     * is gone.
     */
    protected String mRequestId;

    protected M800DeviceHolder mDeviceHolder;

    protected M800VerificationHelper m800VerificationHelper;

    public M800VerificationControllerBase(M800VerificationHolder request, M800DeviceHolder deviceHolder, M800ControllerCallback callback) {
        this.mCurrentRequestRef = new WeakReference<>(request);
        this.mControllerCallbackRef = new WeakReference<>(callback);
        // Called from this constructor before any subclass field initializers have run. An
        // implementation should only build the callback here and not rely on its own fields yet.
        this.mVerificationCallback = createVerificationCallBack();
        this.mRequestId = request.requestId;
        this.mDeviceHolder = deviceHolder;
        this.m800VerificationHelper = new M800VerificationHelper();
    }

    protected abstract M800VerificationCallBack createVerificationCallBack();

    public void start() {
        M800VerificationHolder m800VerificationHolder = mCurrentRequestRef.get();
        if (m800VerificationHolder != null) {
            m800VerificationHelper.invokeCoreVerification(m800VerificationHolder.m800FlowMode,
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
                    m800VerificationHolder.bundleId);
        }
    }

    /**
     * Sends one final result query before aborting through the helper. If the request holder is
     * gone, neither happens and false is returned.
     */
    public boolean abortVerificationsByTimeout(boolean isBehindCallIncomingCall){
        boolean isAborted = false;
        M800VerificationHolder m800VerificationHolder = mCurrentRequestRef.get();
        if(m800VerificationHolder != null) {
            getVerificationResult();//force to do the last request no matter what
            isAborted = m800VerificationHelper.abortVerificationsByTimeOut(isBehindCallIncomingCall);
        }
        return isAborted;
    }

    public boolean abortVerifications(){
        boolean isAborted = false;
        M800VerificationHolder m800VerificationHolder = mCurrentRequestRef.get();
        if(m800VerificationHolder != null) {
            isAborted = m800VerificationHelper.abortVerifications();
        }
        return isAborted;
    }

    public abstract void requestResendCode();

    public abstract void submitVerificationCode(String phoneVerificationCode);

    public abstract void onUserReceiveIncomingCall(String incomingCallNumber, long incomingCallTimeStamp);

    public abstract void onMTCallEnded(long endCallTimestamp);

    public abstract void onMOCallEnded(String outgoingCallNumber, long outgoingCallTimeStamp);

    /**
     * A missing reply, or any null or empty request id, token or service URL, ends the flow
     * through onError with CannotGetAuthToken.
     */
    protected void onCoreInvoked(CoreInvokeResponse coreInvokeResponse) {
        if (coreInvokeResponse != null) {
            String requestId = coreInvokeResponse.getRequestId();
            String authorizationToken = coreInvokeResponse.getAuthorizationToken();
            String serviceUrl = coreInvokeResponse.getServiceUrl();
            if (requestId == null || authorizationToken == null || serviceUrl == null || requestId.isEmpty() || authorizationToken.isEmpty() || serviceUrl.isEmpty()) {
                onError(M800VerificationError.CannotGetAuthToken);
                return;
            }

            M800VerificationHolder m800VerificationHolder = mCurrentRequestRef.get();
            // A reply whose request id differs from the holder's is only logged. Nothing is
            // stored, and the flow neither continues nor finishes.
            if (m800VerificationHolder != null && m800VerificationHolder.requestId.equals(requestId)) {
                m800VerificationHolder.authorizationToken = authorizationToken;
                m800VerificationHolder.serviceUrl = serviceUrl;
                onCoreInvoked(requestId, authorizationToken, serviceUrl);
            } else {
                Log.e(DEBUG_TAG, "Current Request is null or requestId doesn't match");
            }
        } else {
            onError(M800VerificationError.CannotGetAuthToken);
        }
    }

    abstract protected void onCoreInvoked(String requestId, String authorizationToken, String serviceUrl);

    /**
     * Builds the final record from the result flag and adds the server's failure reason only when
     * the result is false.
     */
    protected void onCoreResultGot(VerificationResultResponse coreResultResponse) {
        boolean isSuccess = coreResultResponse.getResult();
        M800VerificationRecord m800VerificationRecord = createVerificationRecord();
        m800VerificationRecord.setSuccess(isSuccess);
        if (!isSuccess) {
            m800VerificationRecord.setFailureReason(coreResultResponse.getFailureReason());
        }
        onVerificationFinished(m800VerificationRecord);
    }

    /**
     * If the controller callback has been collected, the record is dropped and only the request id
     * is logged.
     */
    protected void onVerificationFinished(M800VerificationRecord m800VerificationRecord) {
        M800ControllerCallback controllerCallback = mControllerCallbackRef.get();
        if (controllerCallback != null) {
            controllerCallback.onVerificationFinished(m800VerificationRecord);
        } else {
            Log.d(DEBUG_TAG, String.format("The M800VerificationRecord no longer exists. Request %s ends here.", mRequestId));
        }
    }

    /**
     * Returns whether a result query was sent. The answer is delivered to mVerificationCallback's
     * onCoreResultGot, not returned here.
     */
    protected boolean getVerificationResult() {
        M800VerificationHolder m800VerificationHolder = mCurrentRequestRef.get();
        boolean hasRequest = false;
        if (m800VerificationHolder != null) {
            m800VerificationHelper.getCoreVerificationResult(m800VerificationHolder.requestId, m800VerificationHolder.authorizationToken, mVerificationCallback);
            hasRequest = true;
        }
        return hasRequest;
    }

    protected void onError(String reason) {
        onError(null, reason);
    }

    protected void onError(M800VerificationError error) {
        onError(error, null);
    }

    /**
     * Every error path builds a failed record. Whichever of error and reason was not given stays
     * null on that record.
     */
    protected void onError(M800VerificationError error, String reason) {
        M800VerificationRecord m800VerificationRecord = createVerificationRecord();
        m800VerificationRecord.setSuccess(false);
        m800VerificationRecord.setError(error);
        m800VerificationRecord.setFailureReason(reason);
        onVerificationFinished(m800VerificationRecord);
    }

    /**
     * Stamps the end time when the record is created. If the holder is gone, the record carries no
     * start time, mode or request id.
     */
    protected M800VerificationRecord createVerificationRecord() {
        M800VerificationRecord m800VerificationRecord = new M800VerificationRecord();
        M800VerificationHolder m800VerificationHolder = mCurrentRequestRef.get();
        if (m800VerificationHolder != null) {
            m800VerificationRecord.setStartTime(m800VerificationHolder.startTime);
            m800VerificationRecord.setEndTime(System.currentTimeMillis());
            m800VerificationRecord.setM800FlowMode(m800VerificationHolder.m800FlowMode);
            m800VerificationRecord.setRequestId(m800VerificationHolder.requestId);
        }
        return m800VerificationRecord;
    }
}
