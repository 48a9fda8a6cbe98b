/*
 * Watches the device's own telephone so the app's M800 voice call gives way to it. The constructor
 * subscribes to call-state and data-state events, a ringing event hangs up any active M800 call,
 * and isNativePhoneBusy polls the current state on demand. Data-state changes are only logged.
 */
package cn.com.jallatec.xiaoka.communicate.contact;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800Client;
import com.m800.sdk.M800SDK;

public class NativePhoneManager extends PhoneStateListener {
    private TelephonyManager telephonyManager ;
    private final String DEBUG_TAG = "NativePhoneManager";
    private Context mContext;



    /**
     * Registers itself with TelephonyManager as soon as it is constructed, for call state and data
     * connection state events.
     */
    public NativePhoneManager(Context ctx){
        telephonyManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // OR-ing the two flags registers both callbacks with a single listen call.
        final int events = PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE;
        telephonyManager.listen(this,events);
        mContext = ctx;
    }

    /**
     * @param state
     * @param incomingNumber
     * 返回电话的状态
     *
     * 0 空闲状态
     * 1 响铃状态
     * 2 接通状态
     */
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        Log.d(DEBUG_TAG,"onCallStateChanged State -> "+state);
        // 响铃时挂起当前的M800通话
        if(state == 1){
            M800Client m800Client = M800SDK.getInstance().getRealtimeClient();
            // Either the realtime client or its active call can be absent, so each is checked
            // before hangUp.
            if(m800Client != null){
                M800Call call = m800Client.getActiveCall();
                if(call != null){
                    call.hangUp();
                }
            }
        }
    }

    @Override
    public void onDataConnectionStateChanged(int state) {
        Log.d(DEBUG_TAG,"onDataConnectionStateChanged State -> "+state);
    }

    public boolean isNativePhoneBusy(){
        //返回当前状态
        int state = telephonyManager.getCallState();
        // Only CALL_STATE_IDLE (0) counts as free; ringing and offhook both report busy.
        return state != 0?true:false;
    }

}
