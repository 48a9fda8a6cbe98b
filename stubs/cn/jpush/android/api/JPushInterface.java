package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stands in for the JPush push SDK's JPushInterface (not served from Maven Central). There is no
 * push server here: init registers this device with a local registration id, kept in private
 * preferences, and announces it with the REGISTRATION broadcast as the SDK does. Pushes reach the
 * app as the same broadcasts (MESSAGE_RECEIVED / NOTIFICATION_RECEIVED with EXTRA_EXTRA) when a
 * run sends them.
 */
public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static final String PREFS = "jpush_stand_in";
    private static final String KEY_ID = "registration_id";
    private static boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 19);
            prefs.edit().putString(KEY_ID, id).apply();
        }
        Intent intent = new Intent(ACTION_REGISTRATION_ID);
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra(EXTRA_REGISTRATION_ID, id);
        context.sendBroadcast(intent);
    }

    /**
     * The id given by init, or "" before the first init, as the SDK answers before registration.
     */
    public static String getRegistrationID(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ID, "");
    }
}
