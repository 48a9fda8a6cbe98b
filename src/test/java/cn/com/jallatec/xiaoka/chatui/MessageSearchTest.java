/*
 * Checks under Robolectric that the message search screen finds a conversation by part of the
 * friend's name, and that tapping the hit opens that chat. Setup signs the user up and adds one
 * friend. The test sends a text so that a conversation exists and waits until the chat service
 * lists it. It then types into the search box, clicks the single result and inspects the intent
 * that click starts. A second query, with a character not in the name, must empty the list.
 * Teardown resets the shared app state.
 */
package cn.com.jallatec.xiaoka.chatui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.msg.ChatActivity;
import cn.com.jallatec.xiaoka.communicate.msg.MessageSearchActivity;
import cn.com.jallatec.xiaoka.communicate.service.AppM800Service;

import com.m800.sdk.M800SDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/** Message search: a conversation is found by the friend's name and opens the chat. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MessageSearchTest {

    @Before
    public void setUp() {
        AppTestSupport.guardCrashes();
        ChatTest.signedUp();
        AppTestSupport.addFriend(ChatTest.FRIEND, "+8613900000000", "王五", "wangwu");
    }

    @After
    public void cleanUp() {
        AppTestSupport.cleanUp();
    }

    @Test
    public void aConversationIsFoundByNameAndOpensTheChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Opening the room and sending one text is what gives the service a conversation row to
        // search; without the send the result list would stay empty.
        final String roomId = ChatTest.openRoom(ChatTest.FRIEND);
        M800SDK.getInstance().getChatMessageManager().sendTextMessage(roomId, "周末出发", null);
        final AppM800Service service = AppTestSupport.chatService();
        // The list is reloaded by hand and polled for up to 20 s, because the sent text reaches
        // the conversation list asynchronously.
        service.reloadChatRoomList();
        assertTrue(AppTestSupport.settleUntil(20000, () -> !service.getSmsItems().isEmpty()));

        MessageSearchActivity search = AppTestSupport.open(MessageSearchActivity.class,
                new Intent(app, MessageSearchActivity.class).putExtra("searchType", 0));
        // The 500 ms settle lets the screen finish loading before text is typed.
        AppTestSupport.settle(500);
        ((EditText) search.findViewById(R.id.et_name)).setText("王");
        final ListView results = (ListView) search.findViewById(R.id.listview_que);
        // Exactly one hit is expected, matched by the first character of the friend's display
        // name.
        assertTrue(AppTestSupport.settleUntil(20000, () -> results.getAdapter().getCount() == 1));
        // The row view comes from the adapter's getView, and performItemClick fires the list's
        // item listener for position 0 with it.
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        Intent chat = shadowOf(app).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(roomId, chat.getStringExtra("RoomID"));
        // Type 0 is the one-to-one chat type, as opposed to the type 1 used for group rooms
        // elsewhere; the default of -1 makes a missing extra fail the check.
        assertEquals(0, chat.getIntExtra("type", -1));

        ((EditText) search.findViewById(R.id.et_name)).setText("李");
        // A query that matches no name must clear the earlier hit, and 300 ms is allowed for the
        // filter to run.
        AppTestSupport.settle(300);
        assertEquals(0, results.getAdapter().getCount());
    }
}
