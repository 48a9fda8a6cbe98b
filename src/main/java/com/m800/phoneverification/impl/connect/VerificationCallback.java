/*
 * Receives the outcome of a verification call: a typed response from the response package for each
 * kind of answer, an M800VerificationError on error, or plain text through onMessage and
 * onFailure. The class and all eleven of its methods are abstract, so an implementation must
 * supply every one. HttpRequestTask keeps one in its callback field for its subclasses to use.
 */
package com.m800.phoneverification.impl.connect;

import com.m800.phoneverification.api.M800VerificationError;
import com.m800.phoneverification.impl.response.AccessNumberResponse;
import com.m800.phoneverification.impl.response.CodeLengthResponse;
import com.m800.phoneverification.impl.response.CoreInvokeResponse;
import com.m800.phoneverification.impl.response.EmptyResponse;
import com.m800.phoneverification.impl.response.ProcessStatusResponse;
import com.m800.phoneverification.impl.response.ResultResponse;
import com.m800.phoneverification.impl.response.VerificationResultResponse;

public abstract class VerificationCallback {
    public abstract void onError(M800VerificationError error);

    public abstract void onAccessNumber(AccessNumberResponse accessNum);

    public abstract void onSubmitResponse(CoreInvokeResponse result);

    public abstract void onVerificationResult(VerificationResultResponse verification);

    public abstract void onProcessStatus(ProcessStatusResponse status);

    public abstract void onEmptyResponse(EmptyResponse response);

    public abstract void onResult(ResultResponse result);

    public abstract void onCodeLengthResponse(CodeLengthResponse response);

    public abstract void onMessage(String message);

    public abstract void onEmptyFailure(EmptyResponse response);

    public abstract void onFailure(String message);
}
