package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;

import cn.com.jallatec.xiaoka.communicate.Bean.AppDB;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.m800.msme.api.M800Call;
import com.m800.sdk.M800SDK;

/**
 * Writes the calls made through the messaging SDK into the app database's CallLog table, which
 * the call record lists (DianFragment, CallRecordActivity) read back as DBCallLog rows. Times are
 * epoch milliseconds and the duration is the talking time in milliseconds.
 */
public class CallLogger {

    private static final String TABLE = "CallLog";

    private static final CallLogger instance = new CallLogger();

    private CallLogger() {
    }

    public static CallLogger getInstance() {
        return instance;
    }

    /**
     * Records a finished call. The remote party is the callee of an outgoing call and the caller
     * of an incoming one; an on-net party is kept as user@carrier.
     */
    public void saveCallLog(M800Call call) {
        if (call == null) {
            return;
        }
        try {
            // CallSession's getters by what their bodies return: getCallee is the call id,
            // getCaller the remote user, getDisplayName the remote carrier, getDuration the
            // status code.
            String remote = call.getCaller();
            String carrier = call.getDisplayName();
            if (!TextUtils.isEmpty(remote) && !TextUtils.isEmpty(carrier) && !remote.contains("@")) {
                remote += "@" + carrier;
            }
            long start = call.getStartTime().getTime();
            long established = call.getConnectedTime().getTime();
            long end = call.getEndTime().getTime();
            if (end <= 0) {
                end = System.currentTimeMillis();
            }
            long duration = established > 0 && end > established ? end - established : 0;

            ContentValues values = new ContentValues();
            values.put("CALL_ID", call.getCallee());
            values.put("CALL_DIRECTION", call.getDirection().name());
            values.put("CALL_TYPE", call.getType().name());
            putParties(values, call.getDirection(), remote);
            values.put("CALL_START_TIME", start);
            values.put("CALL_ESTABLISHED_TIME", established);
            values.put("CALL_END_TIME", end);
            values.put("CALL_DURATION", duration);
            values.put("CALL_RESULT_CODE", (long) call.getDuration());
            insert(values);
        } catch (Exception e) {
            LogUtils.logError("[CallLogger.saveCallLog]", e);
        }
    }

    /**
     * Records an incoming on-net call that was missed, from its push bundle (callId/c,
     * caller/f, and the push time under com.elvavo.notification.delay).
     */
    public void saveMissedCall(Bundle extraData) {
        if (extraData == null) {
            return;
        }
        try {
            String callId = extraData.getString("callId", extraData.getString("c", null));
            String caller = extraData.getString("caller", extraData.getString("f", null));
            long time = DateUtils.parseUtcTime(extraData.getString("com.elvavo.notification.delay"),
                    System.currentTimeMillis());
            if (!TextUtils.isEmpty(caller) && !caller.contains("@")) {
                caller += "@" + M800SDK.getInstance().getCarrier();
            }
            ContentValues values = new ContentValues();
            values.put("CALL_ID", callId);
            values.put("CALL_DIRECTION", M800Call.M800CallDirection.Incoming.name());
            values.put("CALL_TYPE", M800Call.M800CallType.Onnet.name());
            putParties(values, M800Call.M800CallDirection.Incoming, caller);
            values.put("CALL_START_TIME", time);
            values.put("CALL_ESTABLISHED_TIME", 0L);
            values.put("CALL_END_TIME", time);
            values.put("CALL_DURATION", 0L);
            insert(values);
        } catch (Exception e) {
            LogUtils.logError("[CallLogger.saveMissedCall]", e);
        }
    }

    private void putParties(ContentValues values, M800Call.M800CallDirection direction, String remote) {
        String self = M800SDK.getInstance().getUserJID();
        if (direction == M800Call.M800CallDirection.Outgoing) {
            values.put("CALLER", self);
            values.put("CALLEE", remote);
        } else {
            values.put("CALLER", remote);
            values.put("CALLEE", self);
        }
    }

    private void insert(ContentValues values) {
        AppDB.getDatabase(AppDB.DataBaseType.READABLE).insert(TABLE, null, values);
    }
}
