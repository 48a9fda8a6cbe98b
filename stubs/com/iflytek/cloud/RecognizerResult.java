// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud), which no public registry serves.
package com.iflytek.cloud;

/**
 * A result as the engine hands it over: JSON text.
 */
public class RecognizerResult {
    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
