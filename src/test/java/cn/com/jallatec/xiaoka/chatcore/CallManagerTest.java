package cn.com.jallatec.xiaoka.chatcore;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;

import com.elvavo.database.ElvavoDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.com.jallatec.xiaoka.communicate.Bean.AppDB;
import cn.com.jallatec.xiaoka.communicate.utils.CallManager;

/** Call pushes: a missed call goes into the call log once. */
@RunWith(RobolectricTestRunner.class)
public class CallManagerTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Chat.sdk();
        // a signed-up user, as the sign-up stores it
        ElvavoDatabase.UserSettings.currentUser.setString("8613800000000@" + Chat.CARRIER);
        ElvavoDatabase.UserSettings.setToken("token");
        ElvavoDatabase.UserSettings.setPassword("secret");
        CallManager.resetCallState();
    }

    private static Bundle push(String type, String callId, String caller) {
        Bundle push = new Bundle();
        push.putString("type", type);
        push.putString("callId", callId);
        push.putString("caller", caller);
        return push;
    }

    private int missedCalls(String caller) {
        Cursor c = AppDB.rawQuery("SELECT CALL_DIRECTION, CALL_DURATION FROM CallLog WHERE CALLER=?", new String[]{caller});
        int n = 0;
        while (c.moveToNext()) {
            assertEquals("Incoming", c.getString(0));
            assertEquals(0, c.getLong(1));
            n++;
        }
        c.close();
        return n;
    }

    @Test
    public void aMissedCallIsLoggedOnceWhateverTheRepeatsOfItsPush() {
        String caller = "+8613800000001";
        CallManager.handleCallNotification(app, push("c.m.n.m.c", "call-1", caller));
        assertEquals(1, missedCalls(caller + "@" + Chat.CARRIER));
        CallManager.handleCallNotification(app, push("c.m.n.m.c", "call-1", caller));
        assertEquals(1, missedCalls(caller + "@" + Chat.CARRIER));
        CallManager.handleCallNotification(app, push("c.m.n.m.c", "call-2", caller));
        assertEquals(2, missedCalls(caller + "@" + Chat.CARRIER));
        // pushes of other kinds are not calls
        CallManager.handleCallNotification(app, push("c.m.n.x", "call-3", caller));
        assertEquals(2, missedCalls(caller + "@" + Chat.CARRIER));
        // after a logout the same call id counts again
        CallManager.resetCallState();
        CallManager.handleCallNotification(app, push("c.m.n.m.c", "call-1", caller));
        assertEquals(3, missedCalls(caller + "@" + Chat.CARRIER));
    }
}
