package cn.com.jallatec.xiaoka.chatui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.msg.ChatActivity;

import com.elvavo.database.ElvavoDatabase;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.ContentChatMessage;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.group.GroupRoomRegistry;

import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;

/** A 1:1 chat: a text typed and sent shows in the conversation and stays in the room's history. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatTest {

    @Before
    public void guardCrashes() {
        AppTestSupport.guardCrashes();
    }

    @After
    public void cleanUp() {
        AppTestSupport.cleanUp();
    }

    static final String FRIEND = "8613900000000@jallatec.m800-api.com";

    /** What a sign-up leaves behind in the SDK, once the app's start has configured it. */
    static void signedUp() {
        AppTestSupport.settle(1500);
        ElvavoDatabase.UserSettings.currentUser.set("8613812345678@jallatec.m800-api.com");
        ElvavoDatabase.UserSettings.setToken("token");
        ElvavoDatabase.UserSettings.setPassword("password");
        // the provisioning a sign-up stores: the account's PIN, no server allocations
        MUMSApplicationProvisionalInformation provision = new MUMSApplicationProvisionalInformation();
        provision.setAttributes(Collections.singletonList(new MUMSAttribute("com.elvavo.user.pin", "x1k2a3")));
        provision.setAllocations(Collections.<MUMSInstanceAllocation>emptyList());
        ElvavoDatabase.ServerSettings.saveProvisionInfo(provision);
    }


    /** Opens the 1:1 room with a friend, as MsgUtil.chat does. */
    static String openRoom(String jid) throws Exception {
        final AtomicReference<String> roomId = new AtomicReference<>();
        M800SDK.getInstance().getSingleUserChatRoomManager().loadRoom(jid, new GroupRoomRegistry.GroupRoomCallback() {
            public void onSuccess(String id, String peer) {
                roomId.set(id);
            }

            public void onFailure(String id, M800ChatRoomError error, String description) {
            }
        });
        AppTestSupport.settleUntil(5000, () -> roomId.get() != null);
        assertNotNull(roomId.get());
        return roomId.get();
    }

    @Before
    public void setUp() {
        signedUp();
    }

    @Test
    public void aSentTextShowsInTheConversationAndStaysInTheHistory() throws Exception {
        final String roomId = openRoom(FRIEND);
        final ChatActivity chat = AppTestSupport.open(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                        .putExtra("RoomID", roomId).putExtra("type", 0));
        AppTestSupport.settle(500);
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("你好");
        chat.findViewById(R.id.chat_send).performClick();

        final ListView list = (ListView) chat.findViewById(R.id.listview);
        assertTrue(AppTestSupport.settleUntil(5000, () -> list.getAdapter().getCount() == 1));
        boolean kept = false;
        for (IM800ChatMessage message : M800SDK.getInstance().getChatMessageManager().getMessages(roomId, 10, false)) {
            kept |= "你好".equals(((ContentChatMessage) message).getText()) && message.getDirection() == IM800ChatMessage.Direction.Outgoing;
        }
        assertTrue(kept);
        assertEquals("", ((EditText) chat.findViewById(R.id.et_sendmessage)).getText().toString());
    }
}
