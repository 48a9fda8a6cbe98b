/*
 * Checks that when the app's own phone call ends, the newest row of the phone's call log is copied
 * into the app's CallLog table. PhoneCallLog stands in for the system call-log provider and
 * returns whatever row a test puts in its static field. callEnds marks the call as the app's,
 * delivers the phone-state broadcast and moves the line from off-hook to idle. waitForRows then
 * polls the table, because the copy is not finished when callEnds returns. setUp must register the
 * provider and open the database before any call ends, and tearDown deletes the database and
 * clears the calling flag so each test starts empty.
 */
package cn.com.jallatec.xiaoka.chatui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import cn.com.jallatec.xiaoka.communicate.Bean.AppDB;
import cn.com.jallatec.xiaoka.communicate.Bean.DBCallLog;
import cn.com.jallatec.xiaoka.communicate.utils.LocalCallStatusUtil;

import com.m800.msme.api.M800Call;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A phone call the app places is copied from the phone's call log into the app's CallLog table
 * when the line goes idle (PhoneBroadcastReceiver from the manifest, LocalCallStatusUtil, AppDB),
 * in the column order the call list reads by position.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(application = Application.class)
public class SystemCallRecordTest {

    /** The phone's own call log: one row, the newest call. */
    public static class PhoneCallLog extends ContentProvider {
        /**
         * The row the next query returns, in the column order of query's cursor; each test sets it
         * before callEnds, and the provider reads it at query time.
         */
        static Object[] row;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
                    CallLog.Calls.DATE, CallLog.Calls.CACHED_NAME, CallLog.Calls.DURATION});
            // The projection, selection and sort are ignored, so every query sees exactly this one
            // row, whatever the code under test asks for.
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppDB.initiate(app);
        // Registering under CallLog.AUTHORITY makes call-log queries reach PhoneCallLog instead of
        // an empty provider.
        Robolectric.setupContentProvider(PhoneCallLog.class, CallLog.AUTHORITY);
    }

    @After
    public void tearDown() {
        AppDB.deleteDB(app);
        // The calling flag sits on a singleton, so it is reset here or the next test would start
        // with the app already in a call.
        LocalCallStatusUtil.getInstance().setCalling(false);
    }

    /** The app marks its own call, the line rings off and goes idle, as the receiver hears it. */
    private void callEnds() {
        LocalCallStatusUtil.getInstance().setCalling(true);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // Runs the main looper so the queued broadcast actually reaches the receiver before the
        // call states change.
        shadowOf(Looper.getMainLooper()).idle();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Going off-hook first means the following idle ends an active call, which is what the
        // copy waits for.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
    }

    /**
     * Polls up to 60 times, 100 ms apart (about 6 s), until the table holds at least count rows,
     * and returns the cursor open with the newest CALL_END_TIME first. On timeout it returns all
     * rows, so the caller's count assertion reports how many there really are.
     */
    private Cursor waitForRows(int count) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            Cursor c = AppDB.rawQuery("SELECT * FROM CallLog ORDER BY CALL_END_TIME DESC", new String[0]);
            if (c.getCount() >= count) {
                return c;
            }
            c.close();
            Thread.sleep(100);
        }
        return AppDB.rawQuery("SELECT * FROM CallLog", new String[0]);
    }

    @Test
    public void anEndedOutgoingCallIsStoredWhereTheCallListReadsIt() throws Exception {
        PhoneCallLog.row = new Object[]{"13800000001", String.valueOf(CallLog.Calls.OUTGOING_TYPE),
                "1700000000000", "张三", "42"};
        callEnds();

        Cursor c = waitForRows(1);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        DBCallLog log = new DBCallLog();
        log.load(c);
        assertEquals(M800Call.M800CallDirection.Outgoing, log.getCallDirection());
        // A phone call has no messaging call type; the call list takes that as a system record.
        assertNull(log.getCallType());
        // The date arrives as the text "1700000000000" and is read back as a long from column 9,
        // so the copy stores it as a number; columns 10, 12 and 13 hold duration, name and number.
        assertEquals(1700000000000L, c.getLong(9));
        assertEquals("42", c.getString(10));
        assertEquals("张三", c.getString(12));
        assertEquals("13800000001", c.getString(13));
        c.close();
    }

    @Test
    public void aCallWithoutANameShowsItsNumberAndAMissedCallIsNotStored() throws Exception {
        PhoneCallLog.row = new Object[]{"13800000002", String.valueOf(CallLog.Calls.INCOMING_TYPE),
                "1700000001000", null, "5"};
        callEnds();
        Cursor c = waitForRows(1);
        c.moveToFirst();
        // The log row has a null name, so column 12, the name position, must hold the number
        // "13800000002" instead.
        assertEquals("13800000002", c.getString(12));
        c.close();

        PhoneCallLog.row = new Object[]{"13800000003", String.valueOf(CallLog.Calls.MISSED_TYPE),
                "1700000002000", "李四", "0"};
        callEnds();
        // An absent row cannot be polled for, so the test waits a fixed 1.5 s and then expects the
        // count to still be 1, the earlier incoming call only.
        Thread.sleep(1500);
        c = AppDB.rawQuery("SELECT * FROM CallLog", new String[0]);
        assertEquals(1, c.getCount());
        c.close();
    }
}
