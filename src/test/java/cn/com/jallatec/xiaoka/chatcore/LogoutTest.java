package cn.com.jallatec.xiaoka.chatcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;

import cn.com.jallatec.xiaoka.communicate.Bean.AppDB;
import cn.com.jallatec.xiaoka.communicate.service.AppM800Service;
import cn.com.jallatec.xiaoka.communicate.service.LogoutTask;
import cn.com.jallatec.xiaoka.communicate.service.PushTokenHelper;
import cn.com.jallatec.xiaoka.util.LoginUtil;

/** A logout (the kick BaseApplication reacts to) ends the session and clears what it kept, its notifications too. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LogoutTest {

    private static int callLogRows() {
        Cursor c = AppDB.rawQuery("SELECT COUNT(*) FROM CallLog", new String[0]);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void aLogoutRunsOnceAndClearsTheSessionTheCallLogAndThePushFlag() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Chat.signIn("13800000000");
        AppM800Service service = Chat.service();
        app.getSharedPreferences("PushTokenHelper", Context.MODE_PRIVATE).edit().putBoolean("PushUploaded", true).commit();
        // the call log is the app's own table (other tests' calls may be in it)
        AppDB.getDatabase(AppDB.DataBaseType.READABLE).delete("CallLog", null, null);
        ContentValues call = new ContentValues();
        call.put("CALL_ID", "call-1");
        AppDB.getDatabase(AppDB.DataBaseType.READABLE).insert("CallLog", null, call);
        assertEquals(1, callLogRows());
        assertTrue(LoginUtil.isLoggedIn());
        // the user's JID, as the app's start fills it for a logged-in user; signed requests send it
        cn.com.jallatec.xiaoka.callback.AppConfig.getInstance().getAppInfo().setJid("+8613800000000@" + Chat.CARRIER);
        // the service's message, friend-request and accepted notifications (its ids)
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int id : new int[]{112233, 112234, 112235}) {
            notifications.notify(id, new Notification());
        }

        assertTrue(new LogoutTask(app, service).start());
        // one logout at a time
        assertFalse(new LogoutTask(app, service).start());
        // the last step cancels the notifications
        Chat.waitFor(() -> shadowOf(notifications).size() == 0);
        assertEquals(0, shadowOf(notifications).size());

        assertFalse(PushTokenHelper.isPushUploaded(app));
        assertEquals(0, callLogRows());
        assertFalse(LoginUtil.isLoggedIn());
        // the login record (with the JID) is cleared on its own thread after the backend's logout
        Chat.waitFor(() -> cn.com.jallatec.xiaoka.callback.AppConfig.getInstance().getAppInfo().getJid() == null);
        org.junit.Assert.assertNull(cn.com.jallatec.xiaoka.callback.AppConfig.getInstance().getAppInfo().getJid());
        assertTrue(service.getSmsItems().isEmpty());
    }
}
