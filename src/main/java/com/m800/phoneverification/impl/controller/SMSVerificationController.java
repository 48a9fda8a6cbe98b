/*
 * Sends a verification code to the device by SMS and confirms the code the user enters.
 * doCodeInvocation turns on the SMS listener through the controller callback, then asks the helper
 * to send the code using request, device and language data. doCodeConfirmation submits the entered
 * code only after the base class has stored a successful send response.
 */
package com.m800.phoneverification.impl.controller;

import android.util.Log;
import com.m800.phoneverification.impl.M800DeviceHolder;
import com.m800.phoneverification.impl.M800VerificationHolder;

import javax.annotation.Nonnull;

public class SMSVerificationController extends TwoMethodControllerBase {
    private static final String DEBUG_TAG = "MTMO" + SMSVerificationController.class.getSimpleName();

    public SMSVerificationController(M800VerificationHolder verificationHolder,
                                     M800DeviceHolder deviceHolder,
                                     M800ControllerCallback callback) {
        super(verificationHolder, deviceHolder,callback);
    }
    @Override
    protected void doCodeInvocation() {
        // The listener is switched on before the send request is made, so it is already active
        // when the helper is called.
        M800ControllerCallback controllerCallback = mControllerCallbackRef.get();
        if(controllerCallback!=null){
            controllerCallback.setSMSListenerEnable(true);
        }
        // Requires a current request, since the holder is used here with no null check.
        M800VerificationHolder holder = mCurrentRequestRef.get();
        m800VerificationHelper.invokeSMSVerification(holder.authorizationToken,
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
                mDeviceHolder.getLanguage(),
                holder.serviceUrl,
                holder.bundleId);
    }

    @Override
    protected void doCodeConfirmation(@Nonnull String code) {
        // mInvocationResponse is set by the base only when a send succeeds, so a code confirmed
        // before that, or after a failed send, is only logged.
        if(mInvocationResponse!=null){
            M800VerificationHolder holder = mCurrentRequestRef.get();
            m800VerificationHelper.confirmSMSVerification(holder.requestId,
                    holder.authorizationToken,
                    code,
                    holder.serviceUrl,
                    mVerificationCallback);
        }else{
            Log.e(DEBUG_TAG, "Doesn't invoke yet");
        }

    }
}
