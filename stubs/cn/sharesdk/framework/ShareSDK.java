// Stand-in for the social sharing service's ShareSDK entry class (not served from Maven Central).
// There is no sharing service here: a platform hands the shared text to the device's own share
// sheet.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void initSDK(Context context) {
    }

    public static Platform getPlatform(Context context, String name) {
        return new Platform(context.getApplicationContext(), name);
    }
}
