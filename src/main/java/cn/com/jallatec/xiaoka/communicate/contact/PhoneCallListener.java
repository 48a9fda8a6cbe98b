/*
 * Watches the phone's call state and, when a normal phone call starts ringing, hangs up any active
 * M800 call so the two calls do not overlap. The constructor registers the listener itself, so it
 * starts working as soon as it is created. Data connection changes are only logged.
 */
package cn.com.jallatec.xiaoka.communicate.contact;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800Client;
import com.m800.sdk.M800SDK;

/**
 * 来电响铃时，挂断m800电话
 */
public class PhoneCallListener extends PhoneStateListener {

    private final String logTag = "NativePhoneManager";

    private Context context;

    private TelephonyManager telephonyManager;

    public PhoneCallListener(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Registers for call state, data activity and data connection changes in one call, before
        // the context field is set.
        telephonyManager.listen(this, LISTEN_CALL_STATE | LISTEN_DATA_ACTIVITY | LISTEN_DATA_CONNECTION_STATE);
        this.context = context;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        Log.d(logTag, "onCallStateChanged State -> " + state);
        // Only the ringing state acts. It calls hangUp() on the current M800 call, when both the client
        // and a call exist.
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            M800Client msme = M800SDK.getInstance().getRealtimeClient();
            if (msme != null) {
                M800Call call = msme.getActiveCall();
                if (call != null) {
                    call.hangUp();
                }
            }
        }
    }

    @Override
    public void onDataConnectionStateChanged(int state) {
        // Only logs the new state; no call is changed here.
        Log.d(logTag, "onDataConnectionStateChanged State -> " + state);

    }
}
