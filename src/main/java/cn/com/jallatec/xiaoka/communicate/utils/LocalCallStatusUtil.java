/*
 * Keeps a process-wide flag meaning a system call was placed, and after the call copies it from
 * the system call log into the app's own CallLog table. setCalling(true) marks the call, and
 * processCallNotify consumes and clears the flag. It then waits one second on a new thread before
 * reading the newest log row, so the row is inserted only if the flag was set before.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import cn.com.jallatec.xiaoka.communicate.Bean.AppDB;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.m800.msme.api.M800Call;

import java.util.Date;

/**
 * 本地系统通话状态记录工具类
 */
public class LocalCallStatusUtil {

    /**
     * Set through setCalling and read and cleared by processCallNotify; while it is false,
     * processCallNotify does nothing.
     */
    private boolean isCalling = false;

    private LocalCallStatusUtil() {

    }

    /**
     * The holder class is loaded on first use, so the single instance is created lazily.
     */
    public static LocalCallStatusUtil getInstance() {
        return LocalCallStatusFactory.instance;
    }

    private static class LocalCallStatusFactory {
        private static LocalCallStatusUtil instance = new LocalCallStatusUtil();
    }

    public boolean isCalling() {
        return isCalling;
    }

    public void setCalling(boolean isCalling) {
        this.isCalling = isCalling;
    }


    public void processCallNotify(final Context context) {
        if (isCalling) {
            // The flag is cleared before the thread starts, so a second notify for the same call
            // does not copy the row again.
            isCalling = false;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // 等待系统把记录写入数据库
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupted wait is logged and the log is read anyway.
                        LogUtils.logException(e);
                    }
                    Cursor cursor = context.getContentResolver().query(
                            CallLog.Calls.CONTENT_URI, null, null, null,
                            "date desc");
                    if (cursor != null && cursor.moveToNext()) {
                        String number = cursor.getString(cursor
                                .getColumnIndex(CallLog.Calls.NUMBER));
                        String direction = null;
                        switch (Integer.parseInt(cursor.getString(cursor
                                .getColumnIndex(CallLog.Calls.TYPE)))) {
                            case CallLog.Calls.INCOMING_TYPE: {
                                direction = M800Call.M800CallDirection.Incoming.name();
                                break;
                            }

                            case CallLog.Calls.OUTGOING_TYPE: {
                                direction = M800Call.M800CallDirection.Outgoing.name();
                                break;
                            }

                            // Missed calls, like any other type, leave direction null, so no row
                            // is inserted for them.
                            case CallLog.Calls.MISSED_TYPE: {
                                break;
                            }
                        }
                        Date date = new Date(Long.parseLong(cursor.getString(cursor
                                .getColumnIndexOrThrow(CallLog.Calls.DATE))));
                        long time = date.getTime();
                        String callName = cursor
                                .getString(cursor
                                        .getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME));
                        if (callName == null) {
                            // With no cached contact name, the number is stored as the display
                            // name.
                            callName = number;
                        }
                        String duration = cursor.getString(cursor
                                .getColumnIndexOrThrow(CallLog.Calls.DURATION));
                        if (direction != null) {
                            String sql = "INSERT INTO CallLog(CALL_DIRECTION,CALL_TYPE,CALL_END_TIME,CALL_DURATION,CALL_NAME,CALL_PHONENUMBER)"
                                    + " VALUES (?,?,?,?,?,?)";
                            // Values are bound as arguments; "System" marks the row as coming from
                            // the phone's own dialer, and the end time is stored as epoch
                            // milliseconds in text form.
                            AppDB.getDatabase(AppDB.DataBaseType.READABLE).execSQL(sql, new Object[]{
                                    direction, "System", String.valueOf(time), duration, callName, number});
                        }
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                }
            }).start();

        }

    }
}
