/*
 * Checks the call list on the communication hub's first tab, and the screens its rows open, from
 * CallLog rows written straight into the app's database. A friend's on-net voice call is listed by
 * the friend's name and opens the friend's call record; system phone calls, stored as the
 * phone-state receiver stores them, show their name or number and open either a call back or the
 * call details. setUp signs up through ChatTest and stores one friend before each test; cleanUp
 * deletes the app database afterwards, so each test starts with an empty call log. No backend is
 * started for this class.
 */
package cn.com.jallatec.xiaoka.chatui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.Bean.AppDB;
import cn.com.jallatec.xiaoka.communicate.msg.CallRecordActivity;
import cn.com.jallatec.xiaoka.communicate.utils.LocalCallStatusUtil;
import cn.com.jallatec.xiaoka.communicate.view.CommunicationActivity;
import cn.com.jallatec.xiaoka.communicate.view.SystemCallInfoActivity;
import cn.com.jallatec.xiaoka.communicate.view.fragment.DianFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** Call records: a friend's voice calls are listed as voice calls and open the friend's call record. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CallRecordsTest {

    @Before
    public void setUp() {
        AppTestSupport.guardCrashes();
        // The friend's profile row gives the name the list and record screens show for its jid.
        ChatTest.signedUp();
        AppTestSupport.addFriend(ChatTest.FRIEND, "+8613900000000", "王五", "wangwu");
    }

    @After
    public void cleanUp() {
        AppTestSupport.cleanUp();
    }

    @Test
    public void aFriendsVoiceCallOpensTheirCallRecord() {
        Application app = RuntimeEnvironment.getApplication();
        String sql = "INSERT INTO CallLog(CALL_ID,CALL_DIRECTION,CALL_TYPE,CALLER,CALLEE,CALL_END_TIME,CALL_DURATION)"
                + " VALUES (?,?,?,?,?,?,?)";
        // An incoming Onnet call from the friend lasting 65 s; the CALLEE is the signed-up user's
        // address.
        AppDB.getDatabase(AppDB.DataBaseType.READABLE).execSQL(sql,
                new Object[]{"c1", "Incoming", "Onnet", ChatTest.FRIEND, "+8613812345678@jallatec.m800-api.com", "1700000000000", "65"});

        View row = onlyRow();
        // The name comes from the friend's stored profile, not from the raw jid in CALLER.
        assertEquals("王五", ((TextView) row.findViewById(R.id.phone_name)).getText().toString());
        assertEquals("语音电话", ((TextView) row.findViewById(R.id.phone_time)).getText().toString());

        row.findViewById(R.id.phone_info).performClick();
        // Read right after the click without settling, so the row must start the record screen
        // during the click itself.
        Intent record = shadowOf(app).getNextStartedActivity();
        assertNotNull(record);
        assertEquals(CallRecordActivity.class.getName(), record.getComponent().getClassName());
        // Opens the recorded intent as its own screen, as the platform would after the click.
        CallRecordActivity screen = AppTestSupport.open(CallRecordActivity.class, record);
        AppTestSupport.settle(500);
        assertEquals("王五", ((TextView) screen.findViewById(R.id.person_info_name)).getText().toString());
        // One entry, matching the single CallLog row for this friend.
        assertEquals(1, ((ListView) screen.findViewById(R.id.phone_info)).getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.person_info_message).getVisibility());
    }

    @Test
    public void aConnectedPhoneCallShowsItsNumberAndKind() {
        // as the phone-state receiver stores a 42 s outgoing call to a number with no name
        phoneCall("Outgoing", "42", "13800000001", "13800000001");

        // With no saved contact, CALL_NAME holds the number itself, so the number is what the name
        // field shows.
        View row = onlyRow();
        assertEquals("13800000001", ((TextView) row.findViewById(R.id.phone_name)).getText().toString());
        assertEquals("普通电话", ((TextView) row.findViewById(R.id.phone_time)).getText().toString());
    }

    @Test
    public void tappingAReceivedPhoneCallCallsTheNumberBack() {
        Application app = RuntimeEnvironment.getApplication();
        // as the phone-state receiver stores an incoming call from a saved contact
        phoneCall("Incoming", "42", "李四", "13800000002");

        ListView list = callList();
        // Clicks position 0 with a freshly built row view; a received phone call redials its
        // stored number rather than opening details.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertNotNull(call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000002", call.getDataString());
        // Resets the app's calling mark at once after the call intent is checked; cleanUp resets
        // it again.
        LocalCallStatusUtil.getInstance().setCalling(false);
    }

    @Test
    public void aPhoneCallOfOverAnHourShowsItsHoursInItsDetails() {
        Application app = RuntimeEnvironment.getApplication();
        // a call of 1 h 2 min 5 s
        phoneCall("Outgoing", "3725", "张三", "13800000001");

        onlyRow().findViewById(R.id.phone_info).performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(SystemCallInfoActivity.class.getName(), details.getComponent().getClassName());
        SystemCallInfoActivity screen = AppTestSupport.open(SystemCallInfoActivity.class, details);
        // 3725 s = 3600 + 2 × 60 + 5, so the details show hours, minutes and seconds as 1:02:05.
        assertEquals("1:02:05", ((TextView) screen.findViewById(R.id.tv_callout_item)).getText().toString());
    }

    /** Stores a system phone call ending at 1700000000000, as the phone-state receiver does. */
    private static void phoneCall(String direction, String duration, String name, String number) {
        // System calls have no CALL_ID, caller or callee; the name and number columns carry the
        // other party, and the end time is fixed so rows are the same on every run.
        String sql = "INSERT INTO CallLog(CALL_DIRECTION,CALL_TYPE,CALL_END_TIME,CALL_DURATION,CALL_NAME,CALL_PHONENUMBER)"
                + " VALUES (?,?,?,?,?,?)";
        AppDB.getDatabase(AppDB.DataBaseType.READABLE).execSQL(sql,
                new Object[]{direction, "System", "1700000000000", duration, name, number});
    }

    /** The one row of the call list (通话, the hub's first tab). */
    private static View onlyRow() {
        ListView list = callList();
        return list.getAdapter().getView(0, null, list);
    }

    /** The call list (通话, the hub's first tab), holding one row. */
    private static ListView callList() {
        Application app = RuntimeEnvironment.getApplication();
        // START_TAB_NUB 0 selects the first tab; the 1.5 s settle lets its fragment load the list
        // from the database.
        CommunicationActivity hub = AppTestSupport.open(CommunicationActivity.class,
                new Intent(app, CommunicationActivity.class).putExtra("START_TAB_NUB", 0));
        AppTestSupport.settle(1500);
        ListView list = (ListView) CommunicationHubTest.tab(hub, DianFragment.class).getView().findViewById(R.id.Phone_listview);
        // Exactly one row is required, so each test must store exactly one call before asking for
        // the list.
        assertEquals(1, list.getAdapter().getCount());
        return list;
    }
}
