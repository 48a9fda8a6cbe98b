package cn.com.jallatec.xiaoka.chatcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.elvavo.database.ElvavoDatabase;
import com.m800.msme.api.M800Call;
import com.m800.sdk.M800SDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;

import cn.com.jallatec.xiaoka.communicate.Bean.AppDB;
import cn.com.jallatec.xiaoka.communicate.utils.CallManager;
import cn.com.jallatec.xiaoka.communicate.view.CallScreenActivity;

/** Calls placed through CallManager open the call screen; call pushes: a missed call goes into the call log once. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CallManagerTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Chat.sdk();
        // a signed-up user, as the sign-up stores it
        ElvavoDatabase.UserSettings.currentUser.setString("+8613800000000@" + Chat.CARRIER);
        ElvavoDatabase.UserSettings.setToken("token");
        ElvavoDatabase.UserSettings.setPassword("secret");
        CallManager.resetCallState();
    }

    /** The engine's call wrappers stay cached (weakly) by call id in a static map; the tests empty it. */
    @After
    public void forgetCalls() throws Exception {
        java.lang.reflect.Field sessions = com.m800.msme.impl.CallSession.class.getDeclaredField("sessions");
        sessions.setAccessible(true);
        ((java.util.Map<?, ?>) sessions.get(null)).clear();
        ElvavoDatabase.UserSettings.setPhoneNumber(null);
    }

    /** The app's database outlives the test: the call log it wrote goes. */
    @After
    public void forgetCallLog() {
        AppDB.deleteDB(app);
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

    /** Places a call the way callers do and returns the call the call screen then shows. */
    private M800Call placed(boolean onNet, String to) {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        if (onNet) {
            CallManager.makeOnnetCall(screen, to);
        } else {
            CallManager.makeOffnetCall(screen, to);
        }
        Intent next = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals(CallScreenActivity.class.getName(), next.getComponent().getClassName());
        CallScreenActivity callScreen = Robolectric.buildActivity(CallScreenActivity.class, next).setup().get();
        M800Call call = M800SDK.getInstance().getRealtimeClient().getCall(next.getStringExtra("callID"));
        // the screen's hang-up button ends the call
        assertEquals(M800Call.M800CallState.Outgoing, call.getState());
        callScreen.findViewById(cn.com.jallatec.xiaoka.R.id.btn_cancel).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(M800Call.M800CallState.Terminated, call.getState());
        assertTrue(callScreen.isFinishing());
        return call;
    }

    @Test
    public void onNetAndOffNetCallsDialTheirCalleeAndOpenTheCallScreen() throws Exception {
        M800Call onNet = placed(true, "+8613800000001@" + Chat.CARRIER);
        assertEquals("+8613800000001", onNet.getCaller());
        forgetCalls();
        ElvavoDatabase.UserSettings.setPhoneNumber("+8613800000000");
        // the sign-up stores the user's number; a number dialled without "+" gets the user's country code
        M800Call offNet = placed(false, "13900000000");
        assertEquals("+8613900000000", offNet.getCaller());
    }
}
