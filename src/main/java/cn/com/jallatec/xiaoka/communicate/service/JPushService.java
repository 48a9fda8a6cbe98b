/*
 * Sends the device's JPush registration ID to the M800 SDK as its push token and records success
 * in a private preferences file named after the class. uploadJPushToken skips the call when the ID
 * is empty or the PushUploaded flag is already true. Only a successful callback sets the flag, so
 * a failed upload is tried again on the next call. clearJPushToken resets the flag so that the
 * next upload sends the ID again.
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

public class JPushService {

    private static final String DEBUG_TAG = JPushService.class.getSimpleName();
    private static final String TOKEN_UPLOADED = "PushUploaded";

    public JPushService() {

    }

    public static void uploadJPushToken(final Context context) {
        String regID = JPushInterface.getRegistrationID(context);
        Log.d(DEBUG_TAG, "<uploadJPushToken> regID = " + regID);
        // An empty ID is never sent, and no request goes out once an earlier upload has succeeded.
        if(!TextUtils.isEmpty(regID) && !isJPushTokenUploaded(context)){
            M800SDK.getInstance().getManagement().updatePushToken(regID,
                    IM800Management.PushType.JPUSH, new IM800Management.M800ManagementCallback() {
                        @Override
                        public void complete(boolean success, M800Error error, Bundle userInfo) {
                            if(success) {
                                Log.i(DEBUG_TAG, "UpdatePushToken Successfully");
                                // The preferences file is named after this class.
                                SharedPreferences settings = context.getSharedPreferences(DEBUG_TAG, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putBoolean(TOKEN_UPLOADED, true);
                                editor.apply();
                            } else {
                                // On failure the flag stays false, so the next call retries.
                                Log.e(DEBUG_TAG, "UpdatePushToken Error code=" + error.getCode() + " message:" + error.getMessage());
                            }
                        }
                    });
        }
    }

    /**
     * Returns false when the key has never been written.
     */
    public static boolean isJPushTokenUploaded(final Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEBUG_TAG, Context.MODE_PRIVATE);
        return sharedPreferences != null && sharedPreferences.getBoolean(TOKEN_UPLOADED, false);
    }

    public static void clearJPushToken(final Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DEBUG_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Writing false has the same effect on isJPushTokenUploaded as removing the key, because
        // its default is false.
        editor.putBoolean(TOKEN_UPLOADED, false);
        editor.apply();
    }
}
