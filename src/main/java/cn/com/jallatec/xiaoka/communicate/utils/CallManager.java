/*
 * Handles M800 call pushes and places outgoing calls. handleCallNotification screens each push,
 * skips repeats using a shared call-ID cache, then either logs a missed call or opens the answer
 * screen. makeOnnetCall and makeOffnetCall check the network, the client and whether a call is
 * already running before dialing. When the speak wake-up setting is on, an on-net call goes
 * through MakeCallTask, which sets the shared dialing flag and stops voice wake-up before
 * startCall runs. startCall clears that flag, and resetCallState clears both the flag and the
 * cache.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.communicate.msg.VoicActivity;
import cn.com.jallatec.xiaoka.communicate.view.CallScreenActivity;
import cn.com.jallatec.xiaoka.iflytek.IflytekManager;
import cn.com.jallatec.xiaoka.util.NetworkUtil;
import cn.com.jallatec.xiaoka.util.SpHelper;

import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800CallNotification;
import com.m800.msme.api.M800Client;
import com.m800.msme.api.IncomingCall;
import com.m800.msme.api.VideoCall;
import com.m800.sdk.M800SDK;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 电话呼叫处理
 */
public class CallManager
{
    private static final String logTag = CallManager.class.getSimpleName();

    /**
     * Maps call ID to push time. Insertion order lets cacheCall drop the oldest entries first; the
     * 20 is only an initial capacity, not a limit.
     */
    private final static Map<String, Long> recentCallCache = new LinkedHashMap<>(20);
    /**
     * Guards recentCallCache; cacheCall relies on its caller already holding this lock.
     */
    private final static Object cacheLock = new Object();
    /**
     * Read and written only through the unsynchronized setter and getter below.
     */
    private static String callType = "2";
    /**
     * Set true only by MakeCallTask when it wins the flag; cleared at the end of startCall and by
     * resetCallState.
     */
    private static final AtomicBoolean dialing = new AtomicBoolean(false);

    /**
     * 设置呼叫的类型
     */
    public static void setCallType(String call) {
        callType = call;
    }

    /**
     * 获得呼叫的类型
     */
    public static String getCallType() {
        return callType;
    }

    /**
     * Takes the dialing flag and stops wake-up on a background thread, then dials on the main
     * thread in onPostExecute.
     */
    private static class MakeCallTask extends AsyncTask<Void, Void, Boolean>
    {
        private Context context;
        private M800Client client;
        private String jid;

        private MakeCallTask(Context context, M800Client client, String jid)
        {
            this.context = context;
            this.jid = jid;
            this.client = client;
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            return tryAcquireCallLock();
        }

        @Override
        protected void onPostExecute(Boolean ok)
        {
            onAcquireResult(ok);
        }

        protected Boolean tryAcquireCallLock()
        {
            boolean ok = false;
            // compareAndSet lets only one pending task go ahead; a second tap while the flag is
            // set returns false and dials nothing.
            if(dialing.compareAndSet(false, true))
            {
                ok = true;
                IflytekManager.getInstance().stopWakeup();//停止讯飞语音
                try
                {
                    // Waits 200 ms after stopping wake-up; an interrupt is ignored and the result
                    // stays true.
                    Thread.sleep(200);
                }catch(InterruptedException e){}
            }
            return ok;
        }

        protected void onAcquireResult(Boolean ok)
        {
            // A false result is dropped silently, with no toast.
            if(ok)
            {
                startCall(context, client, jid);
            }
        }
    }

    public static void handleCallNotification(Context context, Bundle extraData)
    {
        if (!M800SDK.getInstance().hasUserSignedUp()) {
            Log.e(logTag, "<handleCallNotification> User not signed up!");
            return;
        }

        // The push must be flagged as an incoming or a missed call, or it is ignored.
        boolean isCallNotification = M800CallNotification.isIncomingCall(extraData);

        boolean isMissedCallNotification = M800CallNotification.isMissedCall(extraData);

        if(!isCallNotification && !isMissedCallNotification) {
            Log.w(logTag, "<handleCallNotification> Not a call push!");
            return;
        }

        M800Client client = M800SDK.getInstance().getRealtimeClient();
        if(client == null) {
            Log.e(logTag, "<handleCallNotification> Cannot get Realtime client!");
            return;
        }

        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // If the phone is in any non-idle call state, the push goes to processPush and no screen
        // is shown.
        if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            Log.w(logTag, "<handleCallNotification> Reject call since TelephonyManager is busy");
            client.processPush(extraData);
            return;
        }

        // Stale calls are handled before newCall builds the call for this push.
        cleanUpCalls(client);

        IncomingCall incomingCall = client.newCall(extraData);

        // A push flagged as incoming still counts as missed when newCall returns null.
        final boolean isMissedCall = incomingCall == null || isMissedCallNotification;

        long pushReceivedTime = System.currentTimeMillis();

        String callId;
        if (isMissedCall)
        {
            Log.d(logTag, "<handleCallNotification> Received missed call push...");

            // Each value is read from its long key, falling back to the short key "c" or "f" when
            // the long key is absent.
            callId = extraData.getString("callId", extraData.getString("c", null));
            String remoteUserName = extraData.getString("caller", extraData.getString("f", null));
            String createTimeStr = extraData.getString("com.elvavo.notification.delay");
            // The delay field's time replaces the receive time, with the current time passed as
            // the default.
            pushReceivedTime = DateUtils.parseUtcTime(createTimeStr, pushReceivedTime);
            // A missed push without an ID or caller returns here, so it is neither cached nor
            // saved.
            if (TextUtils.isEmpty(callId) || TextUtils.isEmpty(remoteUserName))
            {
                Log.e(logTag, "<handleCallNotification> Empty remote user name or callId!");
                return;
            }
        }
        else
        {
            Log.d(logTag, "<handleCallNotification> Received incoming push call...");

            // Check if there is already an ongoing call
            M800Call currentCall = client.getActiveCall();
            if (currentCall != null) {
                if (TextUtils.equals(currentCall.getCallId(), incomingCall.getCallId()))
                {
                    Log.d(logTag, "<handleCallNotification> Received duplicate call push, call is in progress");
                    return;
                }

                long currentCallStartTime = currentCall.getStartTime().getTime();
                long currentCallEndTime = currentCall.getEndTime().getTime();
                // End before start counts as still in progress. Example: start 1000, end 5000; a
                // push at 4000 is rejected, while a push at 6000 goes on.
                if (currentCallEndTime < currentCallStartTime || currentCallEndTime >= pushReceivedTime)
                {
                    Log.w(logTag, "<handleCallNotification> User is in another call, reject the call!");
                    incomingCall.setCallerId("Busy");
                    return;
                }
            }

            callId = incomingCall.getCallId();
        }

        synchronized (cacheLock)
        {
            Long cachedCallTime = recentCallCache.get(callId);
            if (cachedCallTime != null)
            {
                long diff = Math.abs(System.currentTimeMillis() - cachedCallTime);
                // 86400000 ms is 24 hours. An older entry is removed, so cacheCall re-adds it at
                // the newest position.
                if (diff < 86400000L)
                {
                    Log.w(logTag, "<handleCallNotification> Received duplicate call push, call is in cache");
                    return;
                }
                else
                    recentCallCache.remove(callId);
            }

            // The ID is cached before the screen opens or the log is saved, so a later push for
            // the same call stops at the check above.
            cacheCall(callId, pushReceivedTime);
        }

        if (isMissedCall)
        {
            Log.d(logTag, "<handleCallNotification> Save missed call into database");
            CallLogger.getInstance().saveMissedCall(extraData);
        }
        else
        {
            IflytekManager.getInstance().stopWakeup();//停止讯飞语音

            startAnswerScreen(context, incomingCall);
        }

    }

    private static void cleanUpCalls(M800Client client)
    {
        // Goes through every ID from getServices. A call that is Terminated or whose end time has
        // passed is passed to accept(); any other call is only logged.
        for (String callId : client.getServices())
        {
            M800Call call = client.getCall(callId);
            if (call == null)
                continue;

            M800Call.M800CallState state = call.getState();

            Log.d(logTag, "<cleanUpCalls> Found active call " + callId);

            if (state == M800Call.M800CallState.Terminated || isCallEnded(call))
            {
                Log.w(logTag, "<cleanUpCalls> Call " + callId + " is already terminated, hangup!");
                call.accept();
            }
            else
                Log.i(logTag, "<cleanUpCalls> Call state is " + state);
        }
    }

    private static boolean isCallEnded(M800Call call)
    {
        long endTime = call.getEndTime().getTime();

        Log.d(logTag, "<isCallEnded> end time: " + endTime);

        // An end time of 0 means no end is recorded, so the result is false.
        return endTime > 0 && endTime < System.currentTimeMillis();
    }

    private static void cacheCall(String callId, long pushReceivedTime)
    {
        recentCallCache.put(callId, pushReceivedTime);

        // Removes the 10 oldest entries by insertion order. Example: the 21st insert leaves 11.
        if (recentCallCache.size() > 20)
        {
            Iterator<Map.Entry<String, Long>> iter = recentCallCache.entrySet().iterator();
            for (int i = 0; i < 10; ++i)
            {
                iter.next();
                iter.remove();
            }
        }
    }

    private static void startAnswerScreen(Context context, M800Call call)
    {
        // Builds the caller JID from the caller and display name. Example: "user1" and "host" give
        // "user1@host"; an empty display name leaves "user1".
        String jid = call.getCaller();
        String domain = call.getDisplayName();
        if (!TextUtils.isEmpty(domain))
            jid += "@" + domain;

        Intent intent = new Intent();
        intent.putExtra("jid", jid);
        intent.putExtra("callID", call.getCallee());
        // NEW_TASK lets this start from a non-Activity context, such as a push receiver.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, VoicActivity.class);
        context.startActivity(intent);
    }

    public static void resetCallState()
    {
        synchronized (cacheLock)
        {
            recentCallCache.clear();
        }

        dialing.set(false);
    }

    /**
     * 拨打网外电话
     */
    public static void makeOffnetCall(Context context, String phoneNumber)
    {
        // Checks run in order: network, empty number, client, then busy; each failure stops the
        // call.
        if(!NetworkUtil.isNetworkAvailable(context)) {
            Toast.makeText(context, "网络连接失败!", Toast.LENGTH_SHORT).show();
            return;
        }

        if(TextUtils.isEmpty(phoneNumber))
        {
            Log.e(logTag, "<makeOffnetCall> phoneNumber is empty!");
            return;
        }

        M800SDK m800SDKInstance = M800SDK.getInstance();
        M800Client client = m800SDKInstance.getRealtimeClient();
        if (client == null)
        {
            Log.e(logTag, "<makeOffnetCall> Failed to get M800Client!");
            return;
        }

        if(isBusy(context, client)) {
            Toast.makeText(context, "正在打另一个电话!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Checks for "+" anywhere in the number. Example: country code "86" and "12345" give
        // "+8612345".
        if(!phoneNumber.contains("+"))
        {
            String countryCode = m800SDKInstance.getUserPhoneNumberCountryCode();
            phoneNumber = "+" + countryCode + phoneNumber;
        }

        // Unlike startCall, this passes empty display name and carrier, does not call setHeld and
        // leaves the dialing flag untouched.
        VideoCall call = client.startCall(phoneNumber, "", "", null, "");
        if(call != null)
        {
            call.enableVideo();

            Intent intent = new Intent();
            intent.putExtra("callID", call.getCallee());
            intent.setClass(context, CallScreenActivity.class);
            context.startActivity(intent);
        }
        else
        {
            Log.e(logTag, "<makeOffnetCall> Failed to get make call!");
        }
    }

    /**
     * 拨打网内电话
     */
    public static void makeOnnetCall(Context context, String jid)
    {
        // A missing client shows the same network toast as a network failure. The JID is logged
        // before its emptiness is checked.
        if(!NetworkUtil.isNetworkAvailable(context)) {
            Toast.makeText(context, "网络连接失败!", Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d(logTag, "makeOnnetCall to JID " + jid);

        M800SDK m800SDKInstance = M800SDK.getInstance();

        if(TextUtils.isEmpty(jid))
        {
            Toast.makeText(context, "JID 为空!", Toast.LENGTH_SHORT).show();
            return;
        }

        M800Client client = m800SDKInstance.getRealtimeClient();
        if (client == null)
        {
            Toast.makeText(context, "网络连接失败!", Toast.LENGTH_SHORT).show();
            return;
        }

        if(isBusy(context, client)) {
            Toast.makeText(context, "正在打另一个电话!", Toast.LENGTH_SHORT).show();
            return;
        }

        // With wake-up on, dialing waits for MakeCallTask to stop voice wake-up; otherwise it
        // dials at once without setting the dialing flag.
        boolean wakeup = isSpeakWakeUpEnabled(context);
        if(wakeup)
        {
            new MakeCallTask(context, client, jid).execute();
        }
        else
        {
            startCall(context, client, jid);
        }
    }

    private static void startCall(Context context, M800Client client, String fullJid)
    {
        M800SDK m800SDKInstance = M800SDK.getInstance();

        String carrier = m800SDKInstance.getCarrier();
        String displayName = m800SDKInstance.getDisplayName();
        // The display name is sent Base64-encoded, or as "" when it is empty.
        if(TextUtils.isEmpty(displayName))
            displayName ="";
        else
            displayName = encodeBase64(displayName);

        // Keeps the text before the first "@". Example: "user1@host" gives "user1"; a JID without
        // "@" is used whole.
        String jid = fullJid.split("@")[0];
        VideoCall call = client.startCall(jid, displayName, carrier, null, "");
        if(call != null)
        {
            call.setHeld(true);
            call.enableVideo();

            Intent intent = new Intent();
            intent.putExtra("callID", call.getCallee());
            intent.setClass(context, CallScreenActivity.class);
            context.startActivity(intent);
        }
        else
        {
            Toast.makeText(context, "不能打电话!", Toast.LENGTH_SHORT).show();
        }
        // Runs on both success and failure, releasing the flag taken by MakeCallTask.
        dialing.set(false);
    }

    private static boolean isSpeakWakeUpEnabled(Context context)
    {
        // Defaults to false when the "speak_wake_up" key is absent from "set_config".
        return  SpHelper.getBoolean2(context, "set_config", "speak_wake_up", false);
    }

    private static boolean isBusy(Context context, M800Client client)
    {
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Busy when the phone is not idle, or, when it is idle, when client.getActiveCall() returns non-null.
        return telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE ? client.getActiveCall() != null : true;
    }

    private static String encodeBase64(String string)
    {
        // String.getBytes uses the platform default charset, which is UTF-8 on Android. NO_WRAP
        // keeps the output free of line breaks.
        return Base64.encodeToString(string.getBytes(),Base64.NO_WRAP);
    }

}
