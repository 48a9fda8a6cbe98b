package com.m800.sdk.common;

/**
 * Interface definition for a callback to be invoked when employ M800 SDK API
 * asynchronously.
 */
public interface StatusCallback {
    /**
     * Called when an operation failed with error code and error description.
     * @param errorCode Error code.
     * @param errorDescription Error description.
     */
    void onFailure(int errorCode, String errorDescription);

    /**
     * Called when an operation failed with error code, error description and sub error code.
     * @param errorCode Error code.
     * @param errorDescription Error description.
     * @param subErrorCode Sub error code.
     */
    void onFailureWithReason(int errorCode, String errorDescription, String subErrorCode);

    /**
     * Called when an operation made progress.
     * @param current The work on progress that have done in this operation.
     * @param total The total amount of work that the operation need to done.
     */
    void onProgress(long current, long total);

    /**
     * Called when an operation made progress.
     * @param progressName Type of the progress for the operation is making.
     * @param current The amount of work on progress that have done in this operation.
     */
    void onNamedProgress(String progressName, long current);
}
