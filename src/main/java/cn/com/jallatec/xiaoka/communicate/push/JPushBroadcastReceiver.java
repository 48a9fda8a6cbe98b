/*
 * Receives JPush broadcasts. A registration broadcast only logs the registration ID. A received
 * notification or message first requests an M800 SDK connection if there is none, then turns the
 * push extras into a bundle for CallManager. The extras string is parsed as a JSON object whose
 * keys become string bundle entries. A missing bundle, missing extras or unparsable JSON ends the
 * flow after logging.
 */
package cn.com.jallatec.xiaoka.communicate.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.com.jallatec.xiaoka.communicate.utils.CallManager;
import cn.jpush.android.api.JPushInterface;

import com.m800.sdk.M800SDK;

import java.util.Iterator;

import org.json.JSONObject;

public class JPushBroadcastReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = JPushBroadcastReceiver.class
            .getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "<onReceive> " + intent.toString());

        // Actions other than the three compared here do nothing beyond the opening log line.
        if (intent.getAction().equals(JPushInterface.ACTION_REGISTRATION_ID)) {
            String regID = JPushInterface.getRegistrationID(context);
            Log.d(LOG_TAG, "regID = " + regID);
        } else if (intent.getAction().equals(
                JPushInterface.ACTION_NOTIFICATION_RECEIVED)
                || intent.getAction().equals(
                JPushInterface.ACTION_MESSAGE_RECEIVED)) {
            // The connection is requested before the push is handled, and only when the SDK
            // reports it is not connected.
            if (!M800SDK.getInstance().getManagement().isConnected()) {
                M800SDK.getInstance().getManagement().connect();
            }
            handleCallNotification(context, intent);
        }
    }

    /**
     * This function handle the call push.
     *
     * This should be called by {@link JPushBroadcastReceiver#onReceive(Context, Intent)}
     */
    private void handleCallNotification(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            Log.e(LOG_TAG, "<handleCallNotification> Received push without bundle!");
        } else {
            Log.d(LOG_TAG, "<handleCallNotification> Received push with bundle");
            for (String key : bundle.keySet()) {
                Log.i(LOG_TAG, key + " = " + bundle.get(key));
            }

            String extras = bundle
                    .getString(JPushInterface.EXTRA_EXTRA);
            if (extras == null) {
                Log.w(LOG_TAG, "<handleCallNotification> Not a call push!");
            } else {
                // A new bundle replaces the incoming one, so CallManager sees only the keys from
                // the extras JSON, each as a string. For example, {"a":1} becomes a = "1".
                bundle = new Bundle();
                try {
                    JSONObject extrasJSON = new JSONObject(
                            extras);
                    Iterator<String> keys = extrasJSON.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        bundle.putString(key, extrasJSON.getString(key));
                    }
                }
                catch (Exception e) {
                    // A parse failure returns without calling CallManager, so a push whose extras
                    // are not a JSON object is only logged.
                    Log.e(LOG_TAG, "<handleCallNotification> Not a call push!", e);
                    return;
                }

                CallManager.handleCallNotification(
                        context, bundle);
            }
        }
    }
}
