/*
 * Drives the app's 1:1 chat screens under Robolectric against the chat SDK, the sending side
 * through clicks and faked activity results, and the receiving side through stanzas handed
 * straight to the SDK's message listener. Each test starts from signedUp, which writes the own
 * account, token, password and provisioning into the SDK's stores, then gets a room id from
 * openRoom and starts ChatActivity on it with openChat. What a screen sends is checked through
 * history, which reads the room back from the SDK, and comesIn builds the friend's stanza for the
 * receiving side. FRIEND, signedUp, picture and holdToTalk are package-visible and shared with
 * other test classes such as CallsTest.
 */
package cn.com.jallatec.xiaoka.chatui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.apppickimage.ui.PhotoAlbumActivity;
import cn.com.jallatec.xiaoka.communicate.msg.ChatActivity;
import cn.com.jallatec.xiaoka.communicate.msg.ForwardActivity;
import cn.com.jallatec.xiaoka.communicate.msg.MediaGalleryActivity;
import cn.com.jallatec.xiaoka.communicate.msg.ViewEphemeralActivity;
import cn.com.jallatec.xiaoka.communicate.service.AppM800Service;
import cn.com.jallatec.xiaoka.communicate.view.MapActivity;
import cn.com.jallatec.xiaoka.communicate.view.fragment.ImageDetailFragment;
import cn.com.jallatec.xiaoka.communicate.view.fragment.SmsFragment;
import cn.com.jallatec.xiaoka.view.SelectNativeVideoActivity;

import com.elvavo.chat.MessageElementFactory;
import com.elvavo.chat.MessageListener;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.json.JsonMapper;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.ContentChatMessage;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.M800ChatRoomError;
import com.m800.sdk.chat.TimedChatMessage;
import com.m800.sdk.chat.group.GroupRoomRegistry;

import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import servers.messaging.Management;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.RuntimeEnvironment;

/**
 * A 1:1 chat: a text, a place, a picture, a voice clip, a video and a timed photo are sent and stay in the
 * room's history; received pictures open the gallery, a received timed photo shows once; opening a chat
 * reads it; a text is forwarded. The input bar opens its panels, shows 发送 for typed text and the
 * recording overlay while the talk button is held.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatTest {

    @Before
    public void guardCrashes() {
        AppTestSupport.guardCrashes();
    }

    /**
     * Cancels the SDK's receiving task before the shared teardown runs.
     */
    @After
    public void cleanUp() {
        // the SDK's receiving task would wait ten minutes for the next stanza
        MessageListener.getInstance(ConnectionManager.getInstance()).cancelProcessing();
        AppTestSupport.cleanUp();
    }

    /**
     * The friend's full id (number, then the service domain). openRoom uses it as the room's peer,
     * and comesIn sends from it with a "/phone" resource. CallsTest finds it as a call record's
     * caller or callee.
     */
    static final String FRIEND = "+8613900000000@jallatec.m800-api.com";

    /** What a sign-up leaves behind in the SDK, once the app's start has configured it. */
    public static void signedUp() {
        // Waits out the app's start first, so the settings below are written into an SDK the app
        // has already configured.
        AppTestSupport.settle(1500);
        // The own id; its number is the one passed to Management.provision below, so the stored
        // provisioning belongs to this user.
        ElvavoDatabase.UserSettings.currentUser.set("+8613812345678@jallatec.m800-api.com");
        ElvavoDatabase.UserSettings.setToken("token");
        ElvavoDatabase.UserSettings.setPassword("password");
        // the provisioning a sign-up on the replacement stores: the account's PIN and its allocations
        ElvavoDatabase.ServerSettings.saveProvisionInfo(JsonMapper.getObjectMapper().convertValue(
                Management.provision("+8613812345678"), MUMSApplicationProvisionalInformation.class));
    }


    /** Opens the 1:1 room with a friend, as MsgUtil.chat does. */
    static String openRoom(String jid) throws Exception {
        // loadRoom answers through a callback, so the id is handed out through an AtomicReference
        // that the polling lambda can read.
        final AtomicReference<String> roomId = new AtomicReference<>();
        M800SDK.getInstance().getSingleUserChatRoomManager().loadRoom(jid, new GroupRoomRegistry.GroupRoomCallback() {
            public void onSuccess(String id, String peer) {
                roomId.set(id);
            }

            // A failure is ignored here; it surfaces as the null room id that the assertion below
            // catches once the 20-second wait runs out.
            public void onFailure(String id, M800ChatRoomError error, String description) {
            }
        });
        // The boolean from settleUntil is dropped, because assertNotNull on the next line gives
        // the same verdict with a clearer failure.
        AppTestSupport.settleUntil(20000, () -> roomId.get() != null);
        assertNotNull(roomId.get());
        return roomId.get();
    }

    /**
     * Every test in this class starts signed up. CallsTest calls signedUp itself because it has no
     * such setup.
     */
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
        // Gives the chat screen half a second to load its room before the input is typed into.
        AppTestSupport.settle(500);
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("你好");
        chat.findViewById(R.id.chat_send).performClick();

        final ListView list = (ListView) chat.findViewById(R.id.listview);
        // The room is new, so its first row can only be the message just sent.
        assertTrue(AppTestSupport.settleUntil(20000, () -> list.getAdapter().getCount() == 1));
        boolean kept = false;
        // Reads up to ten stored messages and ORs the match across them, so the check does not
        // depend on where the text sits in the list.
        for (IM800ChatMessage message : M800SDK.getInstance().getChatMessageManager().getMessages(roomId, 10, false)) {
            kept |= "你好".equals(((ContentChatMessage) message).getText()) && message.getDirection() == IM800ChatMessage.Direction.Outgoing;
        }
        assertTrue(kept);
        // The input box is emptied once the text has gone.
        assertEquals("", ((EditText) chat.findViewById(R.id.et_sendmessage)).getText().toString());
    }

    /** The room's messages, newest last as the SDK keeps them. */
    static List<IM800ChatMessage> history(String roomId) {
        // The limit of ten covers every test here, none of which puts more than two messages in a
        // room.
        return M800SDK.getInstance().getChatMessageManager().getMessages(roomId, 10, false);
    }

    /**
     * Starts the chat with the same extras the first test builds inline, then gives it half a
     * second to load.
     */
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
        // Location permission is granted before the map button is clicked.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final String roomId = openRoom(FRIEND);
        ChatActivity chat = openChat(roomId);
        chat.findViewById(R.id.chat_add_location).performClick();
        // The map is started for a result. The intent taken here is the one receiveResult needs to
        // route the reply back into the chat's result handler.
        Intent map = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());

        // Replays the map's answer: a point at 31.23, 121.47 passed as the Lat and Lng extras.
        shadowOf(chat).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("Lat", 31.23).putExtra("Lng", 121.47));
        assertTrue(AppTestSupport.settleUntil(20000, () -> !history(roomId).isEmpty()));
        IM800ChatMessage sent = history(roomId).get(0);
        assertEquals(IM800ChatMessage.ContentType.Location, sent.getContentType());
        // Doubles are compared with a tolerance of 1e-6, well under the two decimals set above.
        assertEquals(31.23, sent.getLocation().getLatitude(), 1e-6);
        assertEquals(121.47, sent.getLocation().getLongitude(), 1e-6);
    }

    @Test
    public void aPictureFromTheAlbumIsSentAsAnImage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Writes a real 40x30 PNG into the cache directory, so the picked path points at a
        // readable image.
        File picture = new File(app.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final String roomId = openRoom(FRIEND);
        ChatActivity chat = openChat(roomId);
        chat.findViewById(R.id.chat_add_image).performClick();
        // The image button opens a dialog. Its chat_image_select entry is what starts the album.
        ShadowDialog.getLatestDialog().findViewById(R.id.chat_image_select).performClick();
        Intent album = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(PhotoAlbumActivity.class.getName(), album.getComponent().getClassName());

        // The album answers with a PATHS list holding the one picked file.
        shadowOf(chat).receiveResult(album, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("PATHS", new ArrayList<>(Collections.singletonList(picture.getPath()))));
        assertTrue(AppTestSupport.settleUntil(20000, () -> !history(roomId).isEmpty()));
        IM800ChatMessage sent = history(roomId).get(0);
        assertEquals(IM800ChatMessage.ContentType.Image, sent.getContentType());
        assertEquals(IM800ChatMessage.Direction.Outgoing, sent.getDirection());
    }

    @Test
    public void aForwardedTextIsSentToTheFriendPicked() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String other = "+8613911111111@jallatec.m800-api.com";
        // Adds a second friend, so the forward list has two entries, the count waited for below.
        AppTestSupport.addFriend(other, "+8613911111111", "钱七", "qianqi");
        String roomId = openRoom(FRIEND);
        // The text is sent through the SDK directly, so this test only exercises the forward
        // screen.
        M800SDK.getInstance().getChatMessageManager().sendTextMessage(roomId, "明天见", null);
        assertTrue(AppTestSupport.settleUntil(20000, () -> !history(roomId).isEmpty()));
        String messageId = history(roomId).get(0).getMessageId();

        ForwardActivity forward = AppTestSupport.open(ForwardActivity.class,
                new Intent(app, ForwardActivity.class).putExtra("messageId", messageId));
        final ListView friends = (ListView) forward.findViewById(R.id.rv_carModel1);
        assertTrue(AppTestSupport.settleUntil(20000, () -> friends.getAdapter().getCount() == 2));
        // Clicks the row at position 1. Its view is built by the adapter so the click has a real
        // view to pass.
        friends.performItemClick(friends.getAdapter().getView(1, null, friends), 1, 1);

        // A one-slot array lets the lambda keep the intent it found. Each poll takes the next
        // started activity off the queue.
        final Intent[] next = new Intent[1];
        assertTrue(AppTestSupport.settleUntil(20000, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals(ChatActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("明天见", next[0].getStringExtra("messageContent"));
        final String otherRoom = next[0].getStringExtra("RoomID");
        // Opening the chat with the messageContent extra is what sends the text into that room, as
        // the history check then shows.
        AppTestSupport.open(ChatActivity.class, next[0]);
        assertTrue(AppTestSupport.settleUntil(20000, () -> !history(otherRoom).isEmpty()));
        assertEquals("明天见", ((ContentChatMessage) history(otherRoom).get(0)).getText());
        // The forward screen closes itself after handing over.
        assertTrue(forward.isFinishing());
    }

    @Test
    public void aTimedPhotoIsSentAndAReceivedOneShowsOnceForItsSeconds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File picture = new File(app.getCacheDir(), "timed.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        final String roomId = openRoom(FRIEND);
        ChatActivity chat = openChat(roomId);
        // The timed-message button opens a dialog too. Here its chat_video_select entry starts the
        // album that the result goes back through.
        chat.findViewById(R.id.chat_add_timemessage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.chat_video_select).performClick();
        Intent album = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(album, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("PATHS", new ArrayList<>(Collections.singletonList(picture.getPath()))));
        final ListView list = (ListView) chat.findViewById(R.id.listview);
        assertTrue(AppTestSupport.settleUntil(20000, () -> list.getAdapter().getCount() == 1));
        assertEquals(IM800ChatMessage.ContentType.Ephemeral, history(roomId).get(0).getContentType());
        // A sent timed photo is labelled 已发送 in its row.
        assertEquals("已发送", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.message_info)).getText().toString());

        // the friend's timed photo comes in
        byte[] jpeg = new byte[(int) picture.length()];
        try (java.io.FileInputStream in = new java.io.FileInputStream(picture)) {
            // A single read must fill the whole buffer, or the embedded picture would be cut
            // short.
            assertEquals(jpeg.length, in.read(jpeg));
        }
        // The stanza carries the JPEG as base64 embedded data and an ephemeral element of 10, the
        // seconds the viewer later counts down from.
        comesIn("timed-1", null, new MessageElementFactory.EmbeddedDataElement(Base64.encodeToString(jpeg, Base64.DEFAULT)),
                new MessageElementFactory.EphemeralElement(10));
        // (the row may show before its picture's seconds are stored, and is updated then)
        assertTrue(AppTestSupport.settleUntil(20000, () -> list.getAdapter().getCount() == 2 && "按住查看".equals(
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.message_info)).getText().toString())));
        // Builds a fresh view for row 1, the received photo, so the click goes through the
        // adapter's current binding.
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.send_time_message).performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(ViewEphemeralActivity.class.getName(), view.getComponent().getClassName());
        // The viewer is handed the same 10 seconds as its initial time to live.
        assertEquals(10L, view.getLongExtra("initialTTL", 0));

        ViewEphemeralActivity viewer = AppTestSupport.open(ViewEphemeralActivity.class, view);
        final ImageView image = (ImageView) viewer.findViewById(R.id.imageView);
        // the received picture replaces the placeholder
        assertTrue(AppTestSupport.settleUntil(20000, () -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 40));
        // The countdown starts at the full ten seconds, shown as 00:10.
        assertEquals("00:10", ((TextView) viewer.findViewById(R.id.tv_count_down)).getText().toString());
        // when its seconds are up the picture closes and is gone, the message expired
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(11));
        assertTrue(viewer.isFinishing());
        String id = view.getStringExtra("messageID");
        // After expiry the picture's thumbnail is gone and the stored message's timestamp is reset
        // to 0.
        assertNull(M800SDK.getInstance().getChatMessageManager().getThumbnail(id));
        assertEquals(0, ((TimedChatMessage) M800SDK.getInstance().getChatMessageManager().getMessageById(id)).getTimestamp());
    }

    /** A message from the friend, as the channel hands a received stanza to the SDK. */
    private static void comesIn(String id, String body, PacketExtension... elements) {
        // Addressed to the own id as a one-to-one chat message. The body may be null when the
        // message only carries media elements.
        Message packet = new Message(GroupsTest.ME, Message.Type.chat);
        packet.setBody(body);
        packet.setFrom(FRIEND + "/phone");
        // The packet id becomes the message's id, so each test gives its own ids.
        packet.setPacketID(id);
        for (PacketExtension element : elements) {
            packet.addExtension(element);
        }
        // Passes the packet to the SDK's listener as if the connection had received it, bypassing
        // the network.
        MessageListener.getInstance(ConnectionManager.getInstance()).processPacket(packet);
    }

    private static MessageElementFactory.EmbeddedFileElement file(String url, String mimeType) {
        MessageElementFactory.EmbeddedFileElement file = new MessageElementFactory.EmbeddedFileElement();
        // The file name is what follows the last slash: ".../files/a.jpg" gives "a.jpg".
        file.name = url.substring(url.lastIndexOf('/') + 1);
        file.mimeType = mimeType;
        // A fixed size of 2048 bytes. No test here downloads the file.
        file.size = 2048;
        file.url = url;
        return file;
    }

    @Test
    public void aTappedPictureOpensTheGalleryOfTheChatsPicturesAtIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChatActivity chat = openChat(openRoom(FRIEND));
        comesIn("picture-1", null, file("http://files.example/files/a.jpg", "image/jpeg"));
        comesIn("picture-2", null, file("http://files.example/files/b.jpg", "image/jpeg"));
        final ListView list = (ListView) chat.findViewById(R.id.listview);
        assertTrue(AppTestSupport.settleUntil(20000, () -> list.getAdapter().getCount() == 2));
        // Row 1 is the second picture received, b.jpg.
        View row = list.getAdapter().getView(1, null, list);
        AppTestSupport.settle(500);
        row.findViewById(R.id.tv_image_content).performClick();
        Intent gallery = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery is told to start at position 1, the tapped picture among the chat's two.
        assertEquals(1, gallery.getIntExtra("startPos", -1));

        MediaGalleryActivity pages = AppTestSupport.open(MediaGalleryActivity.class, gallery);
        AppTestSupport.settle(300);
        ViewPager pager = (ViewPager) pages.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        boolean shown = false;
        for (Fragment page : pages.getSupportFragmentManager().getFragments()) {
            // Looks for the resumed detail page whose label reads 2/2, a one-based position out of
            // two pictures.
            shown |= page instanceof ImageDetailFragment && page.isResumed() && "2/2".equals(((TextView) page.getView().findViewById(R.id.image_label)).getText().toString());
        }
        assertTrue(shown);
    }

    @Test
    public void openingAChatWithAnUnreadMessageMarksItReadInTheConversationList() throws Exception {
        final AppM800Service service = AppTestSupport.chatService();
        // A plain text with no extensions, which counts as one unread message.
        comesIn("unread-1", "到了吗");
        final SmsFragment.ChatRoomItem[] item = new SmsFragment.ChatRoomItem[1];
        // Walks the conversation list and keeps its last entry. With only this friend's room
        // present, that is the room just written to.
        assertTrue(AppTestSupport.settleUntil(20000, () -> {
            for (SmsFragment.ChatRoomItem each : service.getSmsItems()) {
                item[0] = each;
            }
            return item[0] != null && item[0].unreadCount == 1;
        }));
        openChat(item[0].roomId);
        // Opening the chat resets the room's unread count to zero.
        assertTrue(AppTestSupport.settleUntil(20000, () -> service.getSmsItems().get(0).unreadCount == 0));
    }

    @Test
    public void aHeldVoiceClipIsSentAsAudio() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Recording needs the microphone permission, and sending the clip reads external storage.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        final String roomId = openRoom(FRIEND);
        // Holds the talk button for 1.2 seconds, so a clip long enough to keep is recorded and
        // sent.
        holdToTalk(openChat(roomId));
        assertTrue(AppTestSupport.settleUntil(20000, () -> !history(roomId).isEmpty()));
        assertEquals(IM800ChatMessage.ContentType.Audio, history(roomId).get(0).getContentType());
    }

    @Test
    public void theInputBarOpensItsPanelsAndTheRecordingOverlayShowsWhileTheTalkButtonIsHeld() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE);
        ChatActivity chat = openChat(openRoom(FRIEND));
        View face = chat.findViewById(R.id.face_relativelayout), more = chat.findViewById(R.id.chat_add_content),
                send = chat.findViewById(R.id.chat_send), overlay = chat.findViewById(R.id.layout_record_show),
                talk = chat.findViewById(R.id.chat_down_speak);
        // one bar in a row under the messages, which take most of the screen; no panel open
        assertTrue(chat.findViewById(R.id.listview).getHeight() > chat.findViewById(R.id.chat_relavice).getHeight() / 2);
        // Both the talk button and the add button must be laid out with a width.
        assertTrue(talk.isShown() && talk.getWidth() > 0 && chat.findViewById(R.id.btn_send_add).getWidth() > 0);
        assertFalse(face.isShown() || more.isShown() || send.isShown() || overlay.isShown());

        // Both touch events share one down time, and the up event is stamped 1.5 seconds later.
        long down = SystemClock.uptimeMillis();
        talk.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The long click after ACTION_DOWN is what starts recording and brings up the overlay.
        talk.performLongClick();
        assertTrue(AppTestSupport.settleUntil(5000, overlay::isShown));
        talk.dispatchTouchEvent(MotionEvent.obtain(down, down + 1500, MotionEvent.ACTION_UP, 0, 0, 0));
        // Releasing the button hides the overlay again.
        assertTrue(AppTestSupport.settleUntil(5000, () -> !overlay.isShown()));

        chat.findViewById(R.id.btn_send_add).performClick();
        // The more panel and the face panel replace each other; opening one hides the other.
        assertTrue(more.isShown() && !face.isShown());
        chat.findViewById(R.id.chat_face).performClick();
        assertTrue(face.isShown() && !more.isShown());
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("你好");
        // Typed text swaps the add button for the send button.
        assertTrue(send.isShown() && !chat.findViewById(R.id.btn_send_add).isShown());
    }

    /** Holds the talk button for a clip longer than the shortest one kept. */
    static void holdToTalk(ChatActivity chat) throws InterruptedException {
        // 1200 ms is the default hold.
        holdToTalk(chat, 1200);
    }

    /** Holds the talk button for the given time (the app times a clip by the wall clock). */
    static void holdToTalk(ChatActivity chat, long millis) throws InterruptedException {
        View talk = chat.findViewById(R.id.chat_down_speak);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        talk.performLongClick();
        // Sleeps in real time, because the clip is timed by the wall clock. The event times below
        // are only stamps on the events.
        Thread.sleep(millis);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void aPickedVideoIsSentAsVideo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File video = video(app, "trip.mp4");
        final String roomId = openRoom(FRIEND);
        ChatActivity chat = openChat(roomId);
        chat.findViewById(R.id.chat_add_image).performClick();
        // The chat_video_select entry of the image dialog starts the native video picker, checked
        // on the next lines.
        ShadowDialog.getLatestDialog().findViewById(R.id.chat_video_select).performClick();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(SelectNativeVideoActivity.class.getName(), picker.getComponent().getClassName());

        // The picker answers with a single filePath extra.
        shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("filePath", video.getPath()));
        assertTrue(AppTestSupport.settleUntil(20000, () -> !history(roomId).isEmpty()));
        assertEquals(IM800ChatMessage.ContentType.Video, history(roomId).get(0).getContentType());
        // no file server answers here, so the upload fails, and the chat says so
        assertTrue(AppTestSupport.settleUntil(20000, () -> "发送视频失败".equals(ShadowToast.getTextOfLatestToast())));
        // The success toast must never appear, not just fail to be the latest one.
        assertFalse(ShadowToast.showedToast("发送视频成功"));
    }

    /** A picked video file that the device's media reader knows: three seconds, with a frame. */
    private static File video(Application app, String name) throws Exception {
        File video = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(video)) {
            // 4096 zero bytes: the file only has to exist. Its duration and frame come from the
            // shadow entries registered below.
            out.write(new byte[4096]);
        }
        // Registers a duration of 3000 ms (three seconds) for this exact path with Robolectric's
        // media reader.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), -1, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        return video;
    }

    /** A picked picture file: a small blank PNG. */
    static File picture(Application app, String name) throws Exception {
        // A blank 40x30 PNG, written so the path is a decodable image.
        File picture = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }

    @Test
    public void aPictureAndAVideoPickedTogetherAreEachSentAsTheirOwnType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File picture = picture(app, "together.png");
        File video = video(app, "together.mp4");
        final String roomId = openRoom(FRIEND);
        ChatActivity chat = openChat(roomId);
        chat.findViewById(R.id.chat_add_image).performClick();
        // Both pickers are started before either answers, so two results are pending together.
        ShadowDialog.getLatestDialog().findViewById(R.id.chat_image_select).performClick();
        Intent album = shadowOf(chat).getNextStartedActivityForResult().intent;
        chat.findViewById(R.id.chat_add_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.chat_video_select).performClick();
        Intent picker = shadowOf(chat).getNextStartedActivityForResult().intent;

        // both results come back before the first send's background work starts
        final CountDownLatch busy = new CountDownLatch(1);
        // Occupies AsyncTask's serial executor until the latch opens, so both results are taken
        // before either send's background work can run.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        try {
            shadowOf(chat).receiveResult(album, Activity.RESULT_OK,
                    new Intent().putStringArrayListExtra("PATHS", new ArrayList<>(Collections.singletonList(picture.getPath()))));
            shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("filePath", video.getPath()));
        } finally {
            // Released in finally, so the executor is not left blocked if delivering a result
            // throws.
            busy.countDown();
        }
        // Waits until both sends are stored, two messages in the room.
        assertTrue(AppTestSupport.settleUntil(20000, () -> history(roomId).size() == 2));
        List<IM800ChatMessage.ContentType> types = new ArrayList<>();
        for (IM800ChatMessage message : history(roomId)) {
            types.add(message.getContentType());
        }
        // Checks only that the two types are present, not their order. The types list is the
        // failure message.
        assertTrue(types.toString(), types.contains(IM800ChatMessage.ContentType.Image) && types.contains(IM800ChatMessage.ContentType.Video));
    }
}
