/*
 * Uploads the JPush registration ID to the M800 SDK as a push token, at most once until reset.
 * Success is remembered as a PushUploaded boolean in private preferences named after the class.
 * uploadJPushToken skips the call when the ID is empty or the flag is already true, and only a
 * successful callback sets the flag. resetPushUploaded clears the flag, as the logout task does,
 * so the next upload call sends the token again.
 */
package cn.com.jallatec.xiaoka.communicate.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800SDK;

public class PushTokenHelper {

    private static final String LOG_TAG = PushTokenHelper.class
            .getSimpleName();

    public static void uploadJPushToken(final Context context) {
        String regID = JPushInterface.getRegistrationID(context);
        Log.d(LOG_TAG, "<uploadJPushToken> regID = " + regID);

        // An empty registration ID sends nothing and leaves the flag false, so a later call can
        // try again.
        if (!TextUtils.isEmpty(regID) && !isPushUploaded(context)) {
            M800SDK.getInstance().getManagement()
                    .updatePushToken(regID,
                            IM800Management.PushType.JPUSH,
                            new IM800Management.M800ManagementCallback() {
                                @Override
                                public void complete(boolean success, M800Error error,
                                                     Bundle userInfo) {
                                    // A failed update leaves the flag unchanged, so the next call
                                    // uploads the token again.
                                    if (success) {
                                        Log.i(LOG_TAG, "UpdatePushToken Successfully");
                                        SharedPreferences sh = context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sh.edit();
                                        editor.putBoolean("PushUploaded", true);
                                        editor.apply();
                                    } else {
                                        Log.e(LOG_TAG,
                                                "UpdatePushToken Error code="
                                                        + error.getCode() + " message:" + error
                                                        .getMessage());
                                    }
                                }
                            });
        }
    }

    public static boolean isPushUploaded(Context context) {
        SharedPreferences sh = context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        if (sh != null) {
            return sh.getBoolean("PushUploaded", false);
        } else {
            return false;
        }
    }

    public static void resetPushUploaded(Context context) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a read right after this sees false.
        SharedPreferences sh = context.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sh.edit();
        editor.putBoolean("PushUploaded", false);
        editor.apply();
    }

}
