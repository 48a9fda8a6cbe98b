/*
 * Drives the app's chat service and the chat screens around it under Robolectric. Chats are opened
 * through MsgUtil and texts are sent with the SDK. Incoming messages are fed in through the
 * service or through the SDK's packet listener, and the tests send the broadcasts the service
 * listens for. Each test shares the service that Chat.service() returns, and Chat.forget() runs
 * after it. The service updates its list on its own thread, so each check first polls with
 * Chat.waitFor until the expected state shows, and only then asserts.
 */
package cn.com.jallatec.xiaoka.chatcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.IM800ChatRoom;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RuntimeEnvironment;

import cn.com.jallatec.xiaoka.HomeActivity;
import cn.com.jallatec.xiaoka.communicate.msg.ChatActivity;
import cn.com.jallatec.xiaoka.communicate.service.AppM800Service;
import cn.com.jallatec.xiaoka.communicate.utils.MsgUtil;
import cn.com.jallatec.xiaoka.communicate.view.fragment.SmsFragment;

/** The chat service keeps the conversation list and tells of messages that come in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ChatServiceTest {
    /**
     * Full jids of two other users, a +86 number at the carrier's domain. Room ids listed by the
     * service begin with these, which the prefix match further down relies on.
     */
    private static final String BOB = "+8613800000001@" + Chat.CARRIER;
    private static final String CAROL = "+8613800000002@" + Chat.CARRIER;

    private Application app;
    private AppM800Service service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = Chat.service();
    }

    /**
     * Opens a chat from a bare activity and polls for the started intent instead of reading it at
     * once. It then checks that the intent is for ChatActivity with type 0 and returns its RoomID
     * extra, which list items are keyed by.
     */
    private String openChat(String jid) throws Exception {
        final Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        MsgUtil.chat(screen, jid);
        Chat.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(0, chat.getIntExtra("type", -1));
        return chat.getStringExtra("RoomID");
    }

    /**
     * Linear search of the service's current list by room id. It returns null while the room is
     * not listed yet, which the waits below rely on.
     */
    private SmsFragment.ChatRoomItem item(String roomId) {
        for (SmsFragment.ChatRoomItem item : service.getSmsItems()) {
            if (item.roomId.equals(roomId)) {
                return item;
            }
        }
        return null;
    }

    @After
    public void tearDown() throws Exception {
        Chat.forget();
    }

    @Test
    public void theListHoldsEachRoomWithItsLastMessageNewestFirst() throws Exception {
        final String bobRoom = openChat(BOB);
        // The room is listed once the chat is opened, before any message is sent.
        Chat.waitFor(() -> item(bobRoom) != null);
        assertEquals(IM800ChatRoom.ChatRoomType.SUC, item(bobRoom).roomType);

        // Offline, a sent text is kept in the room as failed, and the room's last update moves.
        Chat.sdk().getChatMessageManager().sendTextMessage(bobRoom, "早上好", null);
        Chat.waitFor(() -> "早上好".equals(item(bobRoom).lastMessageSummary));
        assertEquals("早上好", item(bobRoom).lastMessageSummary);

        // Sleeps past a second so the two rooms' last updates differ by at least that much, and
        // the newest-first order checked below is settled by time.
        Thread.sleep(1100);
        final String carolRoom = openChat(CAROL);
        Chat.sdk().getChatMessageManager().sendTextMessage(carolRoom, "[位置]在哪", null);
        Chat.waitFor(() -> item(carolRoom) != null && "[位置]在哪".equals(item(carolRoom).lastMessageSummary));
        // Only two rooms are listed, and Carol's comes first because its message was sent last.
        List<SmsFragment.ChatRoomItem> items = service.getSmsItems();
        assertEquals(2, items.size());
        assertEquals(carolRoom, items.get(0).roomId);
        assertEquals(bobRoom, items.get(1).roomId);
    }

    @Test
    public void aMessageThatComesInWhileTheAppIsBehindOpensItsChatFromTheNotification() throws Exception {
        // another app is on top
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        // Robolectric's ActivityManager now reports a foreign top activity, which is the condition
        // under which the service posts a notification below.
        top.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        String room = BOB + "(NATIVE)";

        service.onMessageReceived(Chat.text(room, BOB, IM800ChatMessage.Direction.Incoming,
                IM800ChatMessage.Status.IncomingUnread, "晚上一起吃饭"));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by the fixed id the service posts under.
        Notification notification = shadowOf(notifications).getNotification(112233);
        assertNotNull(notification);
        assertEquals("晚上一起吃饭", shadowOf(notification).getContentText());
        // a sender whose profile is not on the phone yet: the notification still has its icon (Android posts none without)
        assertNotNull(notification.getSmallIcon());
        // The content intent holds a stack of two intents, HomeActivity below ChatActivity, so
        // backing out of the chat lands on the home screen.
        Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(HomeActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(ChatActivity.class.getName(), opened[1].getComponent().getClassName());
        assertEquals(room, opened[1].getStringExtra("RoomID"));
        // a one-to-one room: its id carries the carrier's domain
        assertEquals(0, opened[1].getIntExtra("type", -1));

        // Read messages and messages seen in the foreground post nothing.
        notifications.cancelAll();
        // This comes after cancelAll, so anything found under that id could only have been posted
        // for this read message.
        service.onMessageReceived(Chat.text(room, BOB, IM800ChatMessage.Direction.Incoming,
                IM800ChatMessage.Status.IncomingRead, "已读"));
        assertNull(shadowOf(notifications).getNotification(112233));
    }

    @Test
    public void aMessageFromTheServerCountsAsUnreadUntilItsChatIsRead() throws Exception {
        Chat.signIn("13800000000");
        // a chat message as the server sends it, handed to the SDK's message listener
        org.jivesoftware.smack.packet.Message stanza = new org.jivesoftware.smack.packet.Message(
                "+8613800000000@" + Chat.CARRIER, org.jivesoftware.smack.packet.Message.Type.chat);
        // The sender has a resource after the jid. The room is therefore matched by prefix below,
        // not by equality.
        stanza.setFrom(CAROL + "/phone");
        stanza.setPacketID("unread-1");
        stanza.setBody("到了吗");
        // Hands the stanza straight to the SDK's message listener singleton, as if the connection
        // had just read it, with no network involved.
        com.elvavo.chat.MessageListener.getInstance(com.elvavo.connect.impl.ConnectionManager.getInstance()).processPacket(stanza);
        // A one-element array, so the polling lambda can store the item it finds.
        final SmsFragment.ChatRoomItem[] carol = new SmsFragment.ChatRoomItem[1];
        Chat.waitFor(() -> {
            for (SmsFragment.ChatRoomItem item : service.getSmsItems()) {
                if (item.roomId.startsWith(CAROL)) {
                    carol[0] = item;
                }
            }
            // the summary is filled in on the service's own thread, after the count
            return carol[0] != null && carol[0].unreadCount == 1 && carol[0].lastMessageSummary != null;
        });
        assertEquals("到了吗", carol[0].lastMessageSummary);
        assertEquals(1, carol[0].unreadCount);

        // ChatActivity tells the service when the chat has been read
        android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AppM800Service.CHAT_ROOM_MARK_AS_READ_ACTION)
                .putExtra("roomID", carol[0].roomId).putExtra("roomType", carol[0].roomType));
        // The count reaches zero only after the service has handled the local broadcast, which it
        // does off the test thread.
        Chat.waitFor(() -> item(carol[0].roomId).unreadCount == 0);
        assertEquals(0, item(carol[0].roomId).unreadCount);
    }

    @Test
    public void whenTheNetworkComesBackASignedUpUserIsConnectedAgain() throws Exception {
        Chat.signIn("13800000000");
        // the messaging server the provisioning allocates: here a socket on this machine
        final java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        com.elvavo.management.messages.dto.MUMSInstanceAllocation im = new com.elvavo.management.messages.dto.MUMSInstanceAllocation();
        im.setType("IM");
        im.setHost("127.0.0.1");
        im.setPort(String.valueOf(server.getLocalPort()));
        im.setAttributes(Collections.singletonList(new com.elvavo.management.messages.dto.MUMSAttribute("com.elvavo.resource.priority", "MAIN")));
        // The provision info saved in the SDK's database is edited so that its only allocation is
        // this IM server, marked MAIN, at the local port. A reconnect opened from it must
        // therefore reach the socket above.
        com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation provision = com.elvavo.database.ElvavoDatabase.ServerSettings.getProvisionInfo();
        provision.setAllocations(Collections.singletonList(im));
        com.elvavo.database.ElvavoDatabase.ServerSettings.saveProvisionInfo(provision);
        final java.util.concurrent.atomic.AtomicReference<String> opened = new java.util.concurrent.atomic.AtomicReference<>();
        // Accepts one connection and keeps whatever arrives in its first read of up to 512 bytes.
        // A read returns -1 if the peer closes without sending, which Math.max turns into an empty
        // string.
        Thread accept = new Thread(() -> {
            try (java.net.Socket socket = server.accept()) {
                byte[] buffer = new byte[512];
                int n = socket.getInputStream().read(buffer);
                opened.set(new String(buffer, 0, Math.max(n, 0), "UTF-8"));
            } catch (Exception ignored) {
                // the assertion reports it
            }
        });
        accept.start();

        // The connectivity broadcast the system sends when the network changes. It is sent to the
        // whole app, not through LocalBroadcastManager.
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        // The accept thread ends after its single read, so waiting for it means waiting for the
        // client's first bytes.
        Chat.waitFor(() -> !accept.isAlive());
        server.close();
        // Closing the server and disconnecting the SDK leaves no live connection behind for later
        // tests.
        Chat.sdk().getManagement().disconnect();
        assertNotNull(opened.get());
        // An XMPP client opens with a stream header, so this shows the client began a login on the
        // allocated server.
        assertTrue(opened.get(), opened.get().contains("<stream:stream"));
    }
}
