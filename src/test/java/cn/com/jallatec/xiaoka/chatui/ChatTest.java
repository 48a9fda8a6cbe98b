package cn.com.jallatec.xiaoka.chatui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ListView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.apppickimage.ui.PhotoAlbumActivity;
import cn.com.jallatec.xiaoka.communicate.msg.ChatActivity;
import cn.com.jallatec.xiaoka.communicate.msg.ForwardActivity;
import cn.com.jallatec.xiaoka.communicate.view.MapActivity;

import com.elvavo.database.ElvavoDatabase;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.ContentChatMessage;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.group.GroupRoomRegistry;

import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.RuntimeEnvironment;

/** A 1:1 chat: a text, a place and a picture are sent and stay in the room's history; a text is forwarded to another friend. */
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

    /** The room's messages, newest last as the SDK keeps them. */
    static List<IM800ChatMessage> history(String roomId) {
        return M800SDK.getInstance().getChatMessageManager().getMessages(roomId, 10, false);
    }

    private static ChatActivity openChat(String roomId) {
        ChatActivity chat = AppTestSupport.open(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                        .putExtra("RoomID", roomId).putExtra("type", 0));
        AppTestSupport.settle(500);
        return chat;
    }

    @Test
    public void aPlacePickedOnTheMapIsSentAsALocation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final String roomId = openRoom(FRIEND);
        ChatActivity chat = openChat(roomId);
        chat.findViewById(R.id.chat_add_location).performClick();
        Intent map = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());

        shadowOf(chat).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("Lat", 31.23).putExtra("Lng", 121.47));
        assertTrue(AppTestSupport.settleUntil(5000, () -> !history(roomId).isEmpty()));
        IM800ChatMessage sent = history(roomId).get(0);
        assertEquals(IM800ChatMessage.ContentType.Location, sent.getContentType());
        assertEquals(31.23, sent.getLocation().getLatitude(), 1e-6);
        assertEquals(121.47, sent.getLocation().getLongitude(), 1e-6);
    }

    @Test
    public void aPictureFromTheAlbumIsSentAsAnImage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File picture = new File(app.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final String roomId = openRoom(FRIEND);
        ChatActivity chat = openChat(roomId);
        chat.findViewById(R.id.chat_add_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.chat_image_select).performClick();
        Intent album = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(PhotoAlbumActivity.class.getName(), album.getComponent().getClassName());

        shadowOf(chat).receiveResult(album, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("PATHS", new ArrayList<>(Collections.singletonList(picture.getPath()))));
        assertTrue(AppTestSupport.settleUntil(5000, () -> !history(roomId).isEmpty()));
        IM800ChatMessage sent = history(roomId).get(0);
        assertEquals(IM800ChatMessage.ContentType.Image, sent.getContentType());
        assertEquals(IM800ChatMessage.Direction.Outgoing, sent.getDirection());
    }

    @Test
    public void aForwardedTextIsSentToTheFriendPicked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String other = "8613911111111@jallatec.m800-api.com";
        AppTestSupport.addFriend(other, "+8613911111111", "钱七", "qianqi");
        String roomId = openRoom(FRIEND);
        M800SDK.getInstance().getChatMessageManager().sendTextMessage(roomId, "明天见", null);
        assertTrue(AppTestSupport.settleUntil(5000, () -> !history(roomId).isEmpty()));
        String messageId = history(roomId).get(0).getMessageId();

        ForwardActivity forward = AppTestSupport.open(ForwardActivity.class,
                new Intent(app, ForwardActivity.class).putExtra("messageId", messageId));
        final ListView friends = (ListView) forward.findViewById(R.id.rv_carModel1);
        assertTrue(AppTestSupport.settleUntil(5000, () -> friends.getAdapter().getCount() == 2));
        friends.performItemClick(friends.getAdapter().getView(1, null, friends), 1, 1);

        final Intent[] next = new Intent[1];
        assertTrue(AppTestSupport.settleUntil(5000, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(ChatActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("明天见", next[0].getStringExtra("messageContent"));
        final String otherRoom = next[0].getStringExtra("RoomID");
        AppTestSupport.open(ChatActivity.class, next[0]);
        assertTrue(AppTestSupport.settleUntil(5000, () -> !history(otherRoom).isEmpty()));
        assertEquals("明天见", ((ContentChatMessage) history(otherRoom).get(0)).getText());
        assertTrue(forward.isFinishing());
    }
}
