/*
 * Declares the hooks a verification run reports through: progress for each attempt, the final
 * record, received SMS text and errors, plus the Context the callback supplies.
 */
package com.m800.phoneverification.api;

import android.content.Context;

public abstract class M800VerificationProgressCallback {

  abstract public Context getContext();

  abstract public void onProgress(M800FlowMode flowMode, String verificationCode, int attemptCount);

  abstract public void onVerificationFinished(M800VerificationRecord result);

  abstract public void onSmsReceived(String message);

  abstract public void onError(String message, int multiVerificationEnabled);


}
