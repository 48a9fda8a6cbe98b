/*
 * Lets a controller reach its owner to toggle the call-state and SMS listeners, read the call
 * delay and roaming state, and report progress or the final record.
 */
package com.m800.phoneverification.impl.controller;

import com.m800.phoneverification.api.M800VerificationRecord;

public interface M800ControllerCallback {
    public void startWaitingVerificationCode(int expiry);
    public void setCallStateListenerEnable(boolean enable);
    public void setSMSListenerEnable(boolean enable);
    public void onMTFlowStarted();
    public long getMOCallDelay();
    public boolean isRoaming();
    void onVerifyingWithCodeFailed();

    void onVerificationFinished(M800VerificationRecord m800VerificationRecord);
}
