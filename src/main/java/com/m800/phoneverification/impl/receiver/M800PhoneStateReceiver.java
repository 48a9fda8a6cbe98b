/*
 * Broadcast receiver for phone-state intents that CallStateMonitor registers. It maps each
 * intent's state string to a TelephonyManager call-state constant and ends any ringing call at
 * once. It then hands the state and the incoming number back to the monitor.
 */
package com.m800.phoneverification.impl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.m800.phoneverification.impl.CommonLog;

public class M800PhoneStateReceiver extends BroadcastReceiver {
    private static final String logTag = "MTMO " + M800PhoneStateReceiver.class.getSimpleName();
    private CallStateMonitor callStateMonitor;
    public M800PhoneStateReceiver(CallStateMonitor _callStateMonitor){
        callStateMonitor = _callStateMonitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle myBundle = intent.getExtras();
        if(callStateMonitor!=null){
            // simId is an optional extra. When it is absent, the default of -1 skips the log line.
            int simId = myBundle.getInt("simId", -1);
            String stateStr;
            String addNo = null;
            if(simId>-1){
                CommonLog.info(logTag,"simId "+simId);
            }
            if((stateStr=myBundle.getString(TelephonyManager.EXTRA_STATE))!=null){
                addNo = myBundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                // Call states: 0 = idle, 1 = ringing, 2 = off-hook
                int state = TelephonyManager.CALL_STATE_IDLE;
                // Any state string other than OFFHOOK or RINGING, including IDLE, is forwarded as
                // CALL_STATE_IDLE.
                if(!stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                    if(stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                        state = TelephonyManager.CALL_STATE_OFFHOOK;
                    }else if(stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                        state = TelephonyManager.CALL_STATE_RINGING;
                        // The call is ended before the monitor sees RINGING, so onCallRinging runs
                        // after the rejection attempt. The boolean result of endCall is ignored.
                        callStateMonitor.endCall();
                    }
                }
                callStateMonitor.onCallStateChanged(state,addNo);
            }
        }
    }
}
