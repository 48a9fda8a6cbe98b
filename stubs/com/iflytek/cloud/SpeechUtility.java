// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud), which no public registry serves.
package com.iflytek.cloud;

import android.content.Context;

/**
 * The SDK's start: keeps the parameters (appid=...) it was created with.
 */
public class SpeechUtility {
    private static SpeechUtility utility;
    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(params);
        return utility;
    }

    @Override
    public String toString() {
        return "SpeechUtility[" + params + "]";
    }
}
