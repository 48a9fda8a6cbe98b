/*
 * Tracks the state of system telephone calls in the shared CallInfo held by AppConfig. Each
 * broadcast marks the call type as telephone. An outgoing-call broadcast sets the state to
 * TO_CALL. Any other action registers a listener with TelephonyManager, and its idle, off-hook and
 * ringing callbacks set NOT_CALL, CALLING and RINGING. The listener reads the context field stored
 * by the latest onReceive, so onReceive must run before the idle callback uses it.
 */
package cn.com.jallatec.xiaoka.communicate.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.callback.CallInfo;
import cn.com.jallatec.xiaoka.communicate.utils.LocalCallStatusUtil;
import cn.com.jallatec.xiaoka.constant.CallState;
import cn.com.jallatec.xiaoka.constant.CallType;
import cn.com.jallatec.xiaoka.util.LogUtils;

public class PhoneBroadcastReceiver extends BroadcastReceiver {
    private boolean listening = false;
    private String phoneNumber = null;
    /**
     * Set on every onReceive and read by the listener's idle branch.
     */
    public Context context;

    PhoneStateListener phoneStateListener = new PhoneStateListener()
    {
        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            super.onCallStateChanged(state, incomingNumber);
            LogUtils.debug("PhoneBroadcastReceiver.listener state="+state+", incomingNumber="+incomingNumber);
            switch (state)
            {
                case TelephonyManager.CALL_STATE_IDLE://挂断
                    // LocalCallStatusUtil hears every idle event, whatever the call type. It uses the
                    // context from the most recent onReceive.
                    LocalCallStatusUtil.getInstance().processCallNotify(context);
                    LogUtils.info("[通信]挂断");

                    CallInfo callInfo = AppConfig.getInstance().getCallInfo();
                    // Only a telephone-type call is updated, and only when its state differs, so
                    // repeated idle events neither rewrite the state nor log again.
                    if (callInfo != null &&
                            CallType.TELEPHONE == callInfo.getCallType() && //电话
                            CallState.NOT_CALL != callInfo.getCallState()) //装状态不对
                    {
                        LogUtils.error("CallState.NOT_CALL");
                        callInfo.setCallState(CallState.NOT_CALL);
                    }
                    break;
                // Off-hook covers both an answered incoming call and a dialled outgoing call, and
                // either one sets CALLING.
                case TelephonyManager.CALL_STATE_OFFHOOK://接听
                    LogUtils.info("[通信]接听");
                    callInfo = AppConfig.getInstance().getCallInfo();
                    if (callInfo != null &&
                            CallType.TELEPHONE == callInfo.getCallType() && //电话
                            CallState.CALLING != callInfo.getCallState()) //装状态不对
                    {
                        LogUtils.error("CallState.CALLING");
                        callInfo.setCallState(CallState.CALLING);
                    }
                    break;
                // The ringing branch is the only place incomingNumber is logged, and it applies
                // the same guard as the other branches before setting RINGING.
                case TelephonyManager.CALL_STATE_RINGING://响铃
                    LogUtils.debug("[通信]响铃:来电号码"+incomingNumber);
                    callInfo = AppConfig.getInstance().getCallInfo();
                    if (callInfo != null &&
                            CallType.TELEPHONE == callInfo.getCallType() && //电话
                            CallState.RINGING != callInfo.getCallState()) //装状态不对
                    {
                        LogUtils.error("CallState.RINGING");
                        callInfo.setCallState(CallState.RINGING);
                    }
                    break;
            }


        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        try {
            String action = intent.getAction();
            LogUtils.debug("action="+action);
            // If getCallInfo returns null, the next line throws, and the catch below turns that
            // into an error log with no state change.
            CallInfo callInfo = AppConfig.getInstance().getCallInfo();
            callInfo.setCallType(CallType.TELEPHONE);
            LogUtils.debug("callManager="+callInfo);
            if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) // 去电
            {
                LogUtils.debug("phoneNum: "+intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
                LogUtils.info("[通信]去电");
                callInfo.setCallState(CallState.TO_CALL);
                // The outgoing branch returns without registering the state listener, so only
                // other actions start listening.
                return;
            } else // 来电 接电
            {
                TelephonyManager tm = (TelephonyManager) context
                        .getSystemService(Context.TELEPHONY_SERVICE);
                // Registering with LISTEN_CALL_STATE makes the platform report the current call
                // state right away and then report each later change.
                tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception e) {
            LogUtils.logError("[通信]广播异常:", e);
        }
    }
}
