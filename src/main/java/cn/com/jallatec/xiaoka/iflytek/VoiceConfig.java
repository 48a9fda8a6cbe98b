/*
 * Reports whether voice playback is enabled, read through SpHelper under "set_config" and "voice"
 * with a default of false. It returns false until setAppContext has supplied a context.
 */
package cn.com.jallatec.xiaoka.iflytek;

import android.content.Context;

import cn.com.jallatec.xiaoka.util.SpHelper;

public class VoiceConfig {
    private static Context appContext;

    public static void setAppContext(Context ctx) {
        appContext = ctx;
    }

    public static boolean isVoiceEnabled() {
        boolean result = false;

        if (appContext != null) {
            result = SpHelper.getBoolean2(appContext, "set_config", "voice", false);
        }

        return result;
    }
}
