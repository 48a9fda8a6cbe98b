/*
 * Robolectric tests that open CommunicationActivity on the tab picked by the "START_TAB_NUB" extra
 * and check what that tab's list shows. Index 0 is read through DianFragment, 1 through
 * SmsFragment and 2 through ContactsFragment. Each test first seeds its data: CallLog rows, a text
 * sent in a room with a friend, or a NativeContact row. It then takes the tab's ListView from the
 * fragment found by tab(), checks the adapter's rows, and clicks a row to compare the intent it
 * starts. AppTestSupport.guardCrashes runs before every test and AppTestSupport.cleanUp after it.
 */
package cn.com.jallatec.xiaoka.chatui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.Bean.AppDB;
import cn.com.jallatec.xiaoka.communicate.msg.ChatActivity;
import cn.com.jallatec.xiaoka.communicate.view.CommunicationActivity;
import cn.com.jallatec.xiaoka.communicate.view.ContactsInfoActivity;
import cn.com.jallatec.xiaoka.communicate.view.fragment.ContactsFragment;
import cn.com.jallatec.xiaoka.communicate.view.fragment.DianFragment;
import cn.com.jallatec.xiaoka.communicate.view.fragment.SmsFragment;
import cn.com.jallatec.xiaoka.util.LoginUtil;

import com.elvavo.database.AppDatabase;
import com.m800.sdk.M800SDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;

/**
 * The communication hub: its calls tab lists the recorded calls newest first, its messages tab the
 * conversations, its contacts tab the phone's contacts.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CommunicationHubTest {

    /**
     * Runs before each test of this class, paired with cleanUp below.
     */
    @Before
    public void guardCrashes() {
        AppTestSupport.guardCrashes();
    }

    @After
    public void cleanUp() {
        AppTestSupport.cleanUp();
    }

    @Test
    public void theCallsTabListsRecordedPhoneCallsNewestFirst() {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.settle(2000);
        // The six placeholders bind in column order to the arrays below; the second row's
        // CALL_END_TIME is the larger one, so that row is expected at the top.
        String sql = "INSERT INTO CallLog(CALL_DIRECTION,CALL_TYPE,CALL_END_TIME,CALL_DURATION,CALL_NAME,CALL_PHONENUMBER)"
                + " VALUES (?,?,?,?,?,?)";
        AppDB.getDatabase(AppDB.DataBaseType.READABLE).execSQL(sql, new Object[]{"Incoming", "System", "1700000000000", "42", "李四", "13800000002"});
        // This outgoing row has CALL_DURATION "0"; the test expects it to show "普通电话" in its
        // phone_time field.
        AppDB.getDatabase(AppDB.DataBaseType.READABLE).execSQL(sql, new Object[]{"Outgoing", "System", "1700000500000", "0", "张三", "13800000001"});

        // Extra value 0 opens the hub on the tab that DianFragment serves.
        CommunicationActivity hub = AppTestSupport.open(CommunicationActivity.class,
                new Intent(app, CommunicationActivity.class).putExtra("START_TAB_NUB", 0));
        AppTestSupport.settle(1500);

        // tab() fails with the fragment's simple name if that fragment isn't attached, rather than
        // throwing a null dereference here.
        ListView list = (ListView) tab(hub, DianFragment.class).getView().findViewById(R.id.Phone_listview);
        // Exactly two rows, so the list holds nothing beyond the two inserted calls.
        assertEquals(2, list.getAdapter().getCount());
        // Newest first: the outgoing phone call is listed as a plain call under the contact's name.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("张三", ((TextView) first.findViewById(R.id.phone_name)).getText().toString());
        assertEquals("普通电话", ((TextView) first.findViewById(R.id.phone_time)).getText().toString());
        // The tab bar must still be shown while the calls tab is open.
        assertTrue(hub.findViewById(R.id.communication_tab).isShown());
    }

    /**
     * Scans the fragments the activity's support FragmentManager holds and returns the first that
     * is an instance of type. Child fragments of those fragments aren't searched. When nothing
     * matches, the AssertionError carries only the class's simple name, so the failure names the
     * missing tab. The method is package-private, so other tests in this package can call it.
     */
    static <T extends Fragment> T tab(CommunicationActivity hub, Class<T> type) {
        for (Fragment f : hub.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    @Test
    public void theMessagesTabListsTheConversationsAndOpensOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChatTest.signedUp();
        LoginUtil.recordLoginSuccess(app, "13812345678", "mark");
        AppTestSupport.addFriend(ChatTest.FRIEND, "+8613900000000", "王五", "wangwu");
        String roomId = ChatTest.openRoom(ChatTest.FRIEND);
        // The text goes into the room opened with the friend; roomId is what the row click must
        // later pass on as "RoomID".
        M800SDK.getInstance().getChatMessageManager().sendTextMessage(roomId, "周末出发", null);
        // The room list is reloaded after the send and before the hub opens.
        AppTestSupport.chatService().reloadChatRoomList();

        CommunicationActivity hub = AppTestSupport.open(CommunicationActivity.class,
                new Intent(app, CommunicationActivity.class).putExtra("START_TAB_NUB", 1));
        final ListView list = (ListView) tab(hub, SmsFragment.class).getView().findViewById(R.id.Phone_listview);
        // The row arrives asynchronously, so the count is awaited with a 20000 limit instead of
        // being asserted at once.
        assertTrue(AppTestSupport.settleUntil(20000, () -> list.getAdapter().getCount() == 1));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("周末出发", ((TextView) row.findViewById(R.id.lastmsg)).getText().toString());
        list.performItemClick(row, 0, 0);
        // getNextStartedActivity removes the intent it returns from Robolectric's record, so each
        // call reads one started activity.
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(roomId, chat.getStringExtra("RoomID"));
    }

    @Test
    public void theContactsTabListsThePhonesContactsWhoCanBeCalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChatTest.signedUp();
        LoginUtil.recordLoginSuccess(app, "13812345678", "mark");
        // READ_CONTACTS is granted on the shadow application before the contacts tab opens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // a contact of the phone's address book, as the SDK's address-book sync stores it
        AppDatabase.getDatabase().execSQL("INSERT INTO NativeContact(contactId, displayName, pinYinName, phoneNumberSet) VALUES (?,?,?,?)",
                new Object[]{7, "李雷", "lilei", "13900000001__,,,,__false"});

        CommunicationActivity hub = AppTestSupport.open(CommunicationActivity.class,
                new Intent(app, CommunicationActivity.class).putExtra("START_TAB_NUB", 2));
        final ListView list = (ListView) tab(hub, ContactsFragment.class).getView().findViewById(R.id.contacts_listview);
        // the list's header (friends, new friends, groups) and the contact
        assertTrue(AppTestSupport.settleUntil(20000, () -> list.getAdapter().getCount() == 2));
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("李雷", ((TextView) row.findViewById(R.id.title_name)).getText().toString());
        // The two clicks start two activities, and each getNextStartedActivity call below takes
        // them in order: first the call, then the info screen.
        row.findViewById(R.id.contacts_item_info).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled number and the info screen's "phonenumber" extra both match the number
        // stored for this contact.
        assertEquals("tel:13900000001", call.getData().toString());
        row.findViewById(R.id.friend_info).performClick();
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactsInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("13900000001", info.getStringExtra("phonenumber"));
    }
}
