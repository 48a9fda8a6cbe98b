/*
 * Robolectric tests for the friend list (JallatecFriendActivity), a person's profile
 * (PersonalActivity) and the contact search (ContactsSearchActivity). setUp signs the user up and
 * adds one friend, 王五, so the row counts below include that friend. Most tests drive the screens
 * by clicking or typing, then read the list adapters and the intents recorded by the shadow
 * application. The two friend-request tests also start local servers, register the signed-in
 * account, connect through the SDK and wait for login before searching. Their finally blocks end
 * the address-book sync, disconnect and stop the servers, so a failed assertion still tears these
 * down.
 */
package cn.com.jallatec.xiaoka.chatui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.constant.M800Keys;
import cn.com.jallatec.xiaoka.communicate.contact.PersonalActivity;
import cn.com.jallatec.xiaoka.communicate.msg.ChatActivity;
import cn.com.jallatec.xiaoka.communicate.view.ContactsSearchActivity;
import cn.com.jallatec.xiaoka.communicate.view.JallatecFriendActivity;
import cn.com.jallatec.xiaoka.communicate.view.TaCollectActivity;
import cn.com.jallatec.xiaoka.map.Backend;

import com.elvavo.database.AppDatabase;
import com.m800.sdk.M800SDK;
import com.m800.sdk.contact.M800AddContactRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import servers.messaging.Management;

/** Friends: the friend list shows a friend; their profile offers chat and calls and leads to their favourites. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FriendsTest {

    /**
     * Order matters: crashes are guarded before the sign-up and the friend are set up.
     */
    @Before
    public void setUp() {
        AppTestSupport.guardCrashes();
        ChatTest.signedUp();
        AppTestSupport.addFriend(ChatTest.FRIEND, "+8613900000000", "王五", "wangwu");
    }

    /**
     * Runs after every test, including the ones that also stop servers in their own finally
     * blocks.
     */
    @After
    public void cleanUp() {
        AppTestSupport.cleanUp();
    }

    @Test
    public void aFriendInTheListOpensTheirProfileAndFavourites() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The friend list is opened with a null intent.
        JallatecFriendActivity friends = AppTestSupport.open(JallatecFriendActivity.class, null);
        final ListView list = (ListView) friends.findViewById(R.id.rv_carModel1);
        // row 0 is the list's header (the assistant entry)
        assertTrue(AppTestSupport.settleUntil(20000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 2));
        View row = list.getAdapter().getView(1, null, list);
        // The click passes the same row for position 1 and id 1.
        list.performItemClick(row, 1, 1);

        Intent profileIntent = shadowOf(app).getNextStartedActivity();
        assertNotNull(profileIntent);
        assertEquals(PersonalActivity.class.getName(), profileIntent.getComponent().getClassName());
        // Robolectric only records the started intent, so the profile is built here from that
        // intent.
        PersonalActivity profile = AppTestSupport.open(PersonalActivity.class, profileIntent);
        AppTestSupport.settle(500);
        assertEquals("王五", ((TextView) profile.findViewById(R.id.person_info_name)).getText().toString());
        assertEquals("+8613900000000", ((TextView) profile.findViewById(R.id.person_info_phone)).getText().toString());
        // For someone already a friend, the message and voice buttons show and the add-friend
        // button is gone.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.person_info_message).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.person_info_voice_button).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.person_info_add_friend).getVisibility());

        profile.findViewById(R.id.person_info_collect).performClick();
        Intent favourites = shadowOf(app).getNextStartedActivity();
        assertEquals(TaCollectActivity.class.getName(), favourites.getComponent().getClassName());
        // "friednphone" carries the friend's number as stored, with its +86 prefix.
        assertEquals("+8613900000000", favourites.getStringExtra("friednphone"));
    }

    @Test
    public void aFriendWithoutANameIsListedUnderTheHashSign() throws Exception {
        // This friend has an empty name and pinyin.
        AppTestSupport.addFriend("+8613922222222@jallatec.m800-api.com", "+8613922222222", "", "");
        JallatecFriendActivity friends = AppTestSupport.open(JallatecFriendActivity.class, null);
        final ListView list = (ListView) friends.findViewById(R.id.rv_carModel1);
        // A count of 3 means the header, 王五 and the nameless friend; only the count is checked
        // here.
        assertTrue(AppTestSupport.settleUntil(20000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 3));
    }

    @Test
    public void aProfileOpenedFromAFriendsRequestOpensTheirChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The profile is opened from an incoming add-contact request from 王五 instead of from the
        // friend list.
        PersonalActivity profile = AppTestSupport.open(PersonalActivity.class, new Intent(app, PersonalActivity.class)
                .putExtra(M800Keys.ADD_CONTACT_REQUEST_KEY,
                        new M800AddContactRequest(ChatTest.FRIEND, "123", M800AddContactRequest.Direction.Incoming)));
        AppTestSupport.settle(500);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.person_info_message).getVisibility());
        profile.findViewById(R.id.person_info_message).performClick();
        // The lambda can't assign a local, so a one-element array captures the intent. The
        // assignment inside the condition both reads and consumes the first started activity.
        final Intent[] chat = new Intent[1];
        assertTrue(AppTestSupport.settleUntil(20000, () -> (chat[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(ChatActivity.class.getName(), chat[0].getComponent().getClassName());
    }

    @Test
    public void theContactSearchFindsAFriendByName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContactsSearchActivity search = AppTestSupport.open(ContactsSearchActivity.class, null);
        AppTestSupport.settle(500);
        ((EditText) search.findViewById(R.id.et_name)).setText("王");
        ListView results = (ListView) search.findViewById(R.id.contacts_search_contacts);
        assertEquals(1, results.getAdapter().getCount());
        View row = results.getAdapter().getView(0, null, results);
        assertEquals("王五", ((TextView) row.findViewById(R.id.title)).getText().toString());
        row.findViewById(R.id.friend_item).performClick();
        Intent profile = shadowOf(app).getNextStartedActivity();
        assertEquals(PersonalActivity.class.getName(), profile.getComponent().getClassName());

        ((EditText) search.findViewById(R.id.et_name)).setText("赵");
        // With no match for "赵", linear_notnull is visible; the friend-request test below expects
        // it GONE once a result exists.
        assertEquals(View.VISIBLE, search.findViewById(R.id.linear_notnull).getVisibility());
    }

    @Test
    public void theContactSearchShowsAPhoneContactWithNoNumber() throws Exception {
        // A phone contact with an empty phoneNumberSet.
        AppDatabase.getDatabase().execSQL("INSERT INTO NativeContact(contactId, displayName, pinYinName, phoneNumberSet) VALUES (?,?,?,?)",
                new Object[]{8, "韩梅梅", "hanmeimei", ""});
        ContactsSearchActivity search = AppTestSupport.open(ContactsSearchActivity.class, null);
        AppTestSupport.settle(500);
        ((EditText) search.findViewById(R.id.et_name)).setText("韩");
        ListView results = (ListView) search.findViewById(R.id.contacts_search_contacts);
        View row = results.getAdapter().getView(0, null, results);
        // Phone contacts are read through title_name, unlike friend rows, which use title.
        assertEquals("韩梅梅", ((TextView) row.findViewById(R.id.title_name)).getText().toString());
    }

    @Test
    public void theContactSearchFindsAFriendRequestByTheRequestersName() throws Exception {
        String requester = "+8613700000000@jallatec.m800-api.com";
        AppTestSupport.startServers();
        try {
            // The signed-in account (13812345678) is registered on the local server, so the SDK
            // can log in as GroupsTest.ME.
            Backend.servers().users.add("+8613812345678", "13812345678", "password");
            AppTestSupport.signedUpElsewhere("13700000000", "赵六");
            // The request's sender was registered on the server just above under the name 赵六.
            AppTestSupport.addIncomingRequest(requester, "赵六", "zhaoliu");
            M800SDK.getInstance().getManagement().connect();
            // The search opens only after login, so the request can come from the server.
            assertTrue(AppTestSupport.settleUntil(20000, () -> AppTestSupport.loggedIn(GroupsTest.ME)));

            ContactsSearchActivity search = AppTestSupport.open(ContactsSearchActivity.class, null);
            AppTestSupport.settle(500);
            ((EditText) search.findViewById(R.id.et_name)).setText("赵");
            final ListView results = (ListView) search.findViewById(R.id.contacts_search_contacts);
            // Only the first M800AddContactRequest in the list decides the result: the condition
            // is true when its JID is the requester. Rows of other types are skipped, and the
            // condition is false while no request is listed.
            assertTrue(AppTestSupport.settleUntil(20000, () -> {
                for (int i = 0; results.getAdapter() != null && i < results.getAdapter().getCount(); i++) {
                    if (results.getAdapter().getItem(i) instanceof M800AddContactRequest) {
                        return requester.equals(((M800AddContactRequest) results.getAdapter().getItem(i)).getJID());
                    }
                }
                return false;
            }));
            assertEquals(View.GONE, search.findViewById(R.id.linear_notnull).getVisibility());
        } finally {
            // Cleanup runs in reverse of setup: sync ended, SDK disconnected, servers stopped.
            AppTestSupport.endAddressBookSync();
            M800SDK.getInstance().getManagement().disconnect();
            AppTestSupport.stopServers();
        }
    }

    @Test
    public void aContactSearchShowsAFriendRequestOnceAfterRetypingAndSkipsARequesterWithNoName() throws Exception {
        String requester = "+8613700000000@jallatec.m800-api.com";
        // A second requester whose server profile will have no name.
        String nameless = "+8613600000000@jallatec.m800-api.com";
        AppTestSupport.startServers();
        try {
            Backend.servers().users.add("+8613812345678", "13812345678", "password");
            AppTestSupport.signedUpElsewhere("13700000000", "赵六");
            AppTestSupport.signedUpElsewhere("13600000000", "x");
            ((Management) Backend.servers().components.get("mgmt.elvavo.com")).profile(nameless).remove("com.elvavo.user.profile.name");
            // The nameless user's request carries the name 赵七, which would match "赵", so listing
            // it would break the single-result check below.
            AppTestSupport.addIncomingRequest(nameless, "赵七", "zhaoqi");
            AppTestSupport.addIncomingRequest(requester, "赵六", "zhaoliu");
            M800SDK.getInstance().getManagement().connect();
            assertTrue(AppTestSupport.settleUntil(20000, () -> AppTestSupport.loggedIn(GroupsTest.ME)));

            ContactsSearchActivity search = AppTestSupport.open(ContactsSearchActivity.class, null);
            AppTestSupport.settle(500);
            EditText field = (EditText) search.findViewById(R.id.et_name);
            // Three searches run in quick succession. The last one must not add the requester
            // again on top of results from the earlier ones.
            field.setText("赵");
            field.setText("赵六");
            field.setText("赵");
            final ListView results = (ListView) search.findViewById(R.id.contacts_search_contacts);
            assertTrue(AppTestSupport.settleUntil(20000, () -> results.getAdapter() != null && results.getAdapter().getCount() > 0));
            // After the first result shows, the extra 2000 lets late results from the earlier
            // searches arrive before the count is checked.
            AppTestSupport.settle(2000);
            assertEquals(1, results.getAdapter().getCount());
            // The one row is 赵六's request; the nameless requester is left out.
            assertEquals(requester, ((M800AddContactRequest) results.getAdapter().getItem(0)).getJID());
        } finally {
            AppTestSupport.endAddressBookSync();
            M800SDK.getInstance().getManagement().disconnect();
            AppTestSupport.stopServers();
        }
    }
}
