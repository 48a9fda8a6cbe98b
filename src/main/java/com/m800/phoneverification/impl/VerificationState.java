/*
 * Mutable record of one verification run's inputs and progress, exposed as public fields so other
 * code can read and update it directly.
 */
package com.m800.phoneverification.impl;

import com.m800.phoneverification.api.M800FlowMode;
import com.m800.phoneverification.api.M800VerificationProgressCallback;

import java.lang.ref.WeakReference;

public class VerificationState {

  public M800FlowMode flowMode;
  public String phoneNumber;
  public String message;
  public String countryCode;
  public String deviceId;
  public String appKey;
  public String sender;
  public String verificationCode;
  public int retryCount;
  public boolean verified;
  public boolean cancelled;
  /**
   * Weak, so holding this state does not keep the callback alive; get() can return null once it is
   * collected.
   */
  public WeakReference<M800VerificationProgressCallback> callbackRef;
  public boolean started;
  public boolean completed;

  public String requestId;
  public int attempt;
  /**
   * -1 marks that nothing has been sent or retried yet.
   */
  public long lastSendTime = -1;
  public long lastRetryTime = -1;
  public boolean finished;

  public long startTime = -1;

  public String errorCode;
  public String errorMessage;

  /**
   * Fields not set here, such as requestId, sender, verificationCode and attempt, keep their Java
   * defaults until updated.
   */
  public VerificationState(M800FlowMode flowMode, String phoneNumber, String message,
                           String countryCode, String deviceId, String appKey, int retryCount,
                           M800VerificationProgressCallback callback) {
    // Start time is stamped when the state is created, not when the run is later marked started.
    this.startTime = System.currentTimeMillis();

    this.flowMode = flowMode;
    this.phoneNumber = phoneNumber;
    this.message = message;
    this.countryCode = countryCode;
    this.deviceId = deviceId;
    this.appKey =appKey;
    this.retryCount = retryCount;
    this.verified = false;
    this.cancelled = false;
    this.callbackRef = new WeakReference<M800VerificationProgressCallback>(callback);
    this.started = false;
    this.completed = false;
  }

}
