// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud), which no public registry serves.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private final int errorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return getMessage() + " (错误码:" + errorCode + ")";
    }
}
