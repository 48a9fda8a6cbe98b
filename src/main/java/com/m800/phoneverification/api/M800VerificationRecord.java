/*
 * Collects the result of one verification through setters; only isSuccess reads a field back, and
 * toString shows all of them.
 */
package com.m800.phoneverification.api;

/**
 * The outcome of one verification, handed to
 * {@link M800VerificationProgressCallback#onVerificationFinished}.
 */
public class M800VerificationRecord {
    private boolean success;
    /**
     * Null until setError is called; toString then prints error=null, and failureReason likewise.
     */
    private M800VerificationError error;
    private String failureReason;
    private M800FlowMode flowMode;
    private String requestId;
    /**
     * Both times default to 0 and are set independently; nothing here checks that endTime is not
     * before startTime or computes a duration.
     */
    private long startTime;
    private long endTime;

    /**
     * Defaults to false, so a record never passed to setSuccess reads as a failure.
     */
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setError(M800VerificationError error) {
        this.error = error;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public void setM800FlowMode(M800FlowMode flowMode) {
        this.flowMode = flowMode;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        return "M800VerificationRecord{success=" + success + ", error=" + error + ", failureReason="
                + failureReason + ", flowMode=" + flowMode + ", requestId=" + requestId
                + ", startTime=" + startTime + ", endTime=" + endTime + "}";
    }
}
