/*
 * Implements the two hooks of TwoMethodControllerBase for the IVR flow. doCodeInvocation asks the
 * helper to start an IVR verification for the current request, and doCodeConfirmation sends the
 * code the user entered. Both pass the shared mVerificationCallback, so every server reply comes
 * back through the callback that the base class built. The authorization token and service URL
 * read from the holder are the ones that M800VerificationControllerBase.onCoreInvoked copied onto
 * it after a valid core reply.
 */
package com.m800.phoneverification.impl.controller;

import android.util.Log;
import com.m800.phoneverification.impl.M800DeviceHolder;
import com.m800.phoneverification.impl.M800VerificationHolder;

import javax.annotation.Nonnull;

public class IVRVerificationController extends TwoMethodControllerBase {

    private static final String DEBUG_TAG = "MTMO" + IVRVerificationController.class.getSimpleName();

    public IVRVerificationController(M800VerificationHolder request, M800DeviceHolder DeviceHolder, M800ControllerCallback controllerCallback) {
        super(request, DeviceHolder, controllerCallback);
    }

    @Override
    protected void doCodeInvocation() {
        M800VerificationHolder m800VerificationHolder = mCurrentRequestRef.get();
        m800VerificationHelper.invokeIVRVerification(
                m800VerificationHolder.authorizationToken,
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
                mDeviceHolder.getLanguage(),
                m800VerificationHolder.serviceUrl,
                m800VerificationHolder.bundleId);
    }

    @Override
    protected void doCodeConfirmation(@Nonnull String phoneVerificationCode) {
        // Confirmation is attempted only after mInvocationResponse has been set. Before that, the
        // entered code is dropped and the case is only logged, with no error or record reported to
        // the owner.
        if (mInvocationResponse != null) {
            M800VerificationHolder m800VerificationHolder = mCurrentRequestRef.get();
            if (m800VerificationHolder == null) {
                return;
            }
            m800VerificationHelper.confirmIVRVerification(m800VerificationHolder.requestId,
                    m800VerificationHolder.authorizationToken,
                    phoneVerificationCode,
                    m800VerificationHolder.serviceUrl,
                    mVerificationCallback);
        } else {
            Log.e(DEBUG_TAG, "Doesn't invoke yet");
        }
    }
}
