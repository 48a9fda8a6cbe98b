/*
 * Robolectric test of the new-friend screen for a signed-up user with one incoming contact request
 * stored before the screen opens. It waits for the list to show that request, reads its row,
 * clicks accept with no server reachable, and checks that the request is kept.
 */
package cn.com.jallatec.xiaoka.chatui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.view.NewFriendActivity;

import com.m800.sdk.M800SDK;
import com.m800.sdk.contact.M800AddContactRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** New friends: an incoming request is listed under the requester's name with an accept button. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NewFriendsTest {
    private static final String REQUESTER = "+8613700000000@jallatec.m800-api.com";

    @Before
    public void setUp() {
        AppTestSupport.guardCrashes();
        ChatTest.signedUp();
        // Added after the sign-up step and before any screen opens, so the list has a request to
        // load when the test opens it.
        AppTestSupport.addIncomingRequest(REQUESTER, "赵六", "zhaoliu");
    }

    @After
    public void cleanUp() {
        AppTestSupport.cleanUp();
    }

    @Test
    public void anIncomingRequestIsListedAndStaysWhenAcceptingCannotReachTheServer() throws Exception {
        NewFriendActivity screen = AppTestSupport.open(NewFriendActivity.class, null);
        final ListView requests = (ListView) screen.findViewById(R.id.new_friend_listview);
        // The list fills asynchronously; this polls for up to 20000 ms until the count is exactly
        // 1, so a count of 0 or 2 fails the assertion on timeout.
        assertTrue(AppTestSupport.settleUntil(20000, () -> requests.getAdapter().getCount() == 1));
        // A null convertView makes the adapter build a new row, which is read without being
        // attached to the list.
        View row = requests.getAdapter().getView(0, null, requests);
        assertEquals("赵六", ((TextView) row.findViewById(R.id.name_textView)).getText().toString());
        View accept = row.findViewById(R.id.btn_accept_add_friend);
        assertEquals(View.VISIBLE, accept.getVisibility());

        // No messaging server in this test: the accept fails, and the request stays to be accepted again.
        accept.performClick();
        assertFalse(accept.isEnabled()); // one accept at a time
        AppTestSupport.settle(1500);
        assertEquals(1, requests.getAdapter().getCount());
        // The SDK's own incoming request store must still hold the request as well, not only the
        // adapter.
        assertEquals(1, M800SDK.getInstance().getContactManager()
                .getContactRequests(M800AddContactRequest.Direction.Incoming).size());
    }
}
