/*
 * Watches incoming calls and SMS through two broadcast receivers and turns raw phone-state changes
 * into events for a subclass: ringing, missed, connected and ended calls, plus incoming SMS
 * senders. Both receivers are created in the constructor but are registered only when
 * setPhoneStateListening or setSmsListening turns them on, and the same flags decide whether
 * forwarded events reach the abstract callbacks. It also wraps TelephonyManager queries and reads
 * network and SIM operator codes once at construction. It can end a ringing call through
 * reflection and delete recent call-log entries for a number on a background thread.
 */
package com.m800.phoneverification.impl.receiver;

import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.m800.phoneverification.impl.CommonLog;
import com.m800.phoneverification.impl.TelephonyInfo;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class CallStateMonitor {
    private final String logTag = "MTMO " + CallStateMonitor.class.getSimpleName();
    private Context context;
    // Last call state: 0 = idle, 1 = ringing, 2 = off-hook
    private int callState;
    private TelephonyManager telephonyManager;
    private M800PhoneStateReceiver phoneStateReceiver;
    private M800SMSReceiver smsReceiver;
    private boolean phoneStateRegistered = false;
    private boolean smsRegistered = false;
    private String simMnc = null;
    private String simMcc = null;
    private String networkMnc = null;
    private String networkMcc = null;

    /**
     * With a null context nothing is set up: the telephony manager, both receivers and the
     * operator codes all stay null. Operator codes are read only here, so the four operator
     * getters report the operators as they were at construction.
     */
    public CallStateMonitor(Context _context){
        if(_context!=null){
            context = _context;
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            readOperatorCodes();
            phoneStateReceiver = new M800PhoneStateReceiver(this);
            smsReceiver = new M800SMSReceiver(this);
        }
    }

    protected abstract void onIncomingSms(String sender);
    protected abstract void onCallRinging(String ringingNo, long time);
    protected abstract void onMissedCall(String missedNo, long time);
    protected abstract void onCallEnded(String terminatedNo, long time);
    protected abstract void onCallConnected(String connectedNo, long time);

    /**
     * The phone-state receiver calls this with the new state and the incoming number, which may be
     * null. Events are dropped unless phone-state listening is on. Otherwise the transition from
     * the stored callState picks at most one callback, stamped with the current wall-clock time in
     * milliseconds.
     */
    public void onCallStateChanged(int state, String phoneNumber){
        if(phoneStateRegistered){
            CommonLog.debug(logTag,"onCallStateChanged "+callState+" -> "+state);
            long now = new Date().getTime();
            // IDLE to RINGING starts an incoming call. A stored RINGING is kept until an IDLE
            // arrives, so IDLE, RINGING, OFFHOOK, IDLE yields onCallRinging and then onMissedCall.
            if(state == TelephonyManager.CALL_STATE_RINGING && callState == TelephonyManager.CALL_STATE_IDLE){
                this.onCallRinging(phoneNumber, now);
            }else if(state == TelephonyManager.CALL_STATE_IDLE && callState == TelephonyManager.CALL_STATE_RINGING){
                onMissedCall(phoneNumber, now);
                // The reset must happen here, because the guard below never overwrites a stored
                // RINGING.
                callState = TelephonyManager.CALL_STATE_IDLE;
            }else if(state == TelephonyManager.CALL_STATE_IDLE && callState == TelephonyManager.CALL_STATE_OFFHOOK){
                onCallEnded(phoneNumber, now);
            }else if(state == TelephonyManager.CALL_STATE_OFFHOOK && callState != TelephonyManager.CALL_STATE_RINGING){
                onCallConnected(phoneNumber, now);
            }
            // Stores the new state unless RINGING is held, so RINGING followed by OFFHOOK leaves
            // callState at RINGING.
            if(callState!=TelephonyManager.CALL_STATE_RINGING){
                callState = state;
            }
        }
    }

    /**
     * Forwards the sender only while SMS listening is on.
     */
    public void onSmsReceived(String smsSender){
        if(smsRegistered){
            onIncomingSms(smsSender);
        }
    }

    /**
     * Use for detecting roaming state
     * @return true if the device is roaming
     */
    public boolean isNetworkRoaming(){
        CommonLog.debug(logTag, "mTelephonyManager.isNetworkRoaming() "+telephonyManager.isNetworkRoaming());
        return telephonyManager.isNetworkRoaming();
    }

    public String getLine1Number(){
        return telephonyManager.getLine1Number();
    }

    public String getDeviceId(){
        return telephonyManager.getDeviceId();
    }
    public String getSimMnc(){
        return simMnc;
    }
    public String getSimMcc(){
        return simMcc;
    }
    public String getNetworkMnc(){
        return networkMnc;
    }
    public String getNetworkMcc(){
        return networkMcc;
    }

    public boolean isTelephonyReady(Context context){
        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context);
        // Ready only when the shared TelephonyInfo reports the phone and both SIM slots as ready.
        return telephonyInfo.isPhoneReady() && telephonyInfo.isSecondSimReady() && telephonyInfo.isFirstSimReady();
    }

    public boolean hasAnySimInfo(Context context){
        TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(context);
        // True if either SIM slot is ready.
        return telephonyInfo.isSecondSimReady() || telephonyInfo.isFirstSimReady();
    }

    public boolean hasNetworkOperator(){
        String operCode = telephonyManager.getNetworkOperator();//get Mobile Country Code (MCC) & Mobile Network Code (MNC) of registered network
        if(operCode != null && !operCode.isEmpty()){
            return true;
        }else{
            return false;
        }
    }

    public boolean isInCall(){
        // Both ringing and off-hook count as being in a call.
        return telephonyManager.getCallState()!=TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Registers or unregisters only when the flag changes, so a repeated call with the same value
     * does nothing and the receiver is never unregistered twice. The stored flag also gates
     * onCallStateChanged.
     */
    public void setPhoneStateListening(boolean flag){
        if(flag!=phoneStateRegistered){
            if(flag){
                context.registerReceiver(this.phoneStateReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
            }else{
                context.unregisterReceiver(this.phoneStateReceiver);
            }
        }
        phoneStateRegistered = flag;
    }

    /**
     * Works like setPhoneStateListening, and the stored flag gates onSmsReceived.
     */
    public void setSmsListening(boolean flag){
        if(flag!=smsRegistered){
            if(flag){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                }
                context.registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
            }else{
                context.unregisterReceiver(smsReceiver);
            }
        }
        smsRegistered = flag;
    }

    /**
     * Ends the current call by calling the TelephonyManager's getITelephony method through
     * reflection, then endCall on the object it returns. Any failure along the way, such as a
     * missing method or refused access, is logged and returned as false instead of being thrown.
     */
    public boolean endCall(){
        // Reject the call
        try{
            Method getITelephonyMethod = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getITelephony");
            getITelephonyMethod.setAccessible(true);
            Object iTelephony = getITelephonyMethod.invoke(telephonyManager);
            Class.forName(iTelephony.getClass().getName()).getDeclaredMethod("endCall").invoke(iTelephony);

            return true;
        }catch(Exception e){
            CommonLog.debug(logTag,"PhoneStateReceiver **"+e.toString());
            return false;
        }
    }

    /**
     * Runs the deletion on a new thread so the content-provider query and deletes do not block the
     * caller. The method returns before anything is deleted, and nothing reports the outcome.
     */
    public void deleteCallLog(final String number){
        CommonLog.debug(logTag,"deleteCallLog "+number);
        Thread thread = new Thread() {
            @Override
            public void run() {
                clearCallLog(number);
            }
        };
        thread.start();
    }

    private void clearCallLog(String number) {
        // Query the latest call log entries and delete those of the given number
        CommonLog.debug(logTag, "clearCallLog "+number);
        try{
            // The sort order carries a LIMIT clause, so only the five most recent call-log rows,
            // newest first, are checked. Older entries for the number are left alone.
            Cursor cursor = context.getContentResolver().query(
                    CallLog.Calls.CONTENT_URI, null, null, null, "date DESC LIMIT 5");

            if (cursor == null) {
                CommonLog.errorTagged(logTag,"Cannot get call log cursor.");
            } else {
                String strId = null;
                long addTime;
                String formatDate;
                int idIdx = cursor.getColumnIndex(CallLog.Calls._ID);
                int timeIdx = cursor.getColumnIndex(CallLog.Calls.DATE);
                int numberIdx = cursor.getColumnIndex(CallLog.Calls.NUMBER);
                CommonLog.debug(logTag,"Calllog found: "+cursor.getCount());
                context.getContentResolver().cancelSync(CallLog.Calls.CONTENT_URI);
                if (cursor.moveToFirst()) {
                    do {
                        strId = cursor.getString(idIdx);
                        addTime = cursor.getLong(timeIdx);
                        String strNumber = cursor.getString(numberIdx);
                        // Matches by exact string equality, so the same number stored in a
                        // different format is not deleted.
                        if (strNumber != null && strNumber.equals(number)) {
                            Date callDate = new Date(addTime);
                            SimpleDateFormat dtf = new SimpleDateFormat("dd/MM/yy HH:mm");
                            formatDate = dtf.format(callDate);
                            // Deletes by row id, one row per match. The formatted date is used
                            // only in the log line.
                            int numberDeleted = context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=" + strId, null);
                            CommonLog.debug(logTag,"Delete call log "+numberDeleted+": "+number+" @"+formatDate);
                        }
                    } while (cursor.moveToNext());
                } else {
                    CommonLog.errorTagged(logTag,"No call record is found.");
                }
                cursor.close();
            }
        }catch (Exception e) {
            // Every exception from the query or the deletes ends up here and is only printed.
            System.out.print("Exception here " + e);
        }

    }

    /**
     * Splits each operator string into a three-character MCC and the remaining MNC. For example,
     * "45400" gives MCC "454" and MNC "00". A null string or one shorter than five characters
     * leaves that pair of fields null.
     */
    private void readOperatorCodes(){
        String operCode = telephonyManager.getNetworkOperator();//get Mobile Country Code (MCC) & Mobile Network Code (MNC) of registered network
        if(operCode != null && operCode.length() >= 5){
            networkMcc = operCode.substring(0, 3);
            networkMnc = operCode.substring(3);
        }
        operCode = telephonyManager.getSimOperator();//get Mobile Country Code (MCC) & Mobile Network Code (MNC) of SIM
        if(operCode != null && operCode.length() >= 5){
            simMcc = operCode.substring(0, 3);
            simMnc = operCode.substring(3);
        }
    }
}
