/*
 * Drives the app's messaging SDK and screens against freshly started local messaging servers, with
 * a second account on a plain smack XMPP connection playing the other party. The tests cover
 * texts, offline delivery, friend requests, QR-scanned contacts, groups, pictures, voice,
 * locations, mute and leave, and profile names. Each test seeds the servers with the app user and
 * the friend and logs the app in with connect(). Most tests also call friendLogsIn(), whose
 * listener collects every message the friend receives into received, which the assertions then
 * poll. Teardown disconnects the friend first, then waits out the contact sync before
 * disconnecting the app, and stops the servers last. Nearly every assertion polls with a 20 s
 * limit because delivery is asynchronous.
 */
package cn.com.jallatec.xiaoka.chatui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.SurfaceView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvavo.account.ContactSyncTask;
import com.elvavo.channel.packet.ManagementRequestIQ;
import com.elvavo.chat.MessageListener;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.management.messages.MUMSUpdateUserProfileRequest;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.ContentChatMessage;
import com.m800.sdk.chat.muc.IM800MultiUserChatRoomManager;
import com.m800.sdk.contact.IM800Contact;
import com.m800.sdk.contact.M800AddContactRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.msg.AddGroupMemberActivity;
import cn.com.jallatec.xiaoka.communicate.contact.ChatGroupActivity;
import cn.com.jallatec.xiaoka.communicate.contact.PersonalActivity;
import cn.com.jallatec.xiaoka.communicate.msg.ChatActivity;
import cn.com.jallatec.xiaoka.communicate.msg.CreateMultiRoomActivity;
import cn.com.jallatec.xiaoka.communicate.msg.PartocularsActivity;
import cn.com.jallatec.xiaoka.communicate.my.SweepActivity;
import cn.com.jallatec.xiaoka.communicate.my.sweep.camera.CameraManager;
import cn.com.jallatec.xiaoka.communicate.service.AppM800Service;
import cn.com.jallatec.xiaoka.communicate.view.ChangeGroupNameActivity;
import cn.com.jallatec.xiaoka.communicate.view.JallatecFriendActivity;
import cn.com.jallatec.xiaoka.communicate.view.NewFriendActivity;
import cn.com.jallatec.xiaoka.communicate.view.fragment.SmsFragment;
import cn.com.jallatec.xiaoka.domain.SortModel;
import cn.com.jallatec.xiaoka.map.Backend;
import cn.com.jallatec.xiaoka.util.QrCodeUtil;

/**
 * The app's messaging SDK against the replacement messaging server (servers.xmpp), with a second
 * user on a plain smack client.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MessagingServerTest {

    /**
     * The other party's connection. It is null until friendLogsIn runs, and some tests never call
     * it, which is why cleanUp checks it.
     */
    private XMPPTCPConnection friend;
    /**
     * Copy-on-write because the smack listener adds from its own thread while the polling lambdas
     * iterate the list.
     */
    private final List<Message> received = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppTestSupport.guardCrashes();
        // servers of its own for each test: they keep rosters, rooms and offline messages
        AppTestSupport.startServers();
        // The app user and the friend, keyed by their full numbers. The friend's password "pw" is
        // the one smackClient logs in with later.
        Backend.servers().users.add("+8613812345678", "13812345678", "password");
        Backend.servers().users.add("+8613900000000", "13900000000", "pw");
        ChatTest.signedUp();
    }

    @After
    public void cleanUp() throws Exception {
        if (friend != null) {
            friend.disconnect();
        }
        disconnect();
        // Runs after both disconnects and before the servers are stopped.
        MessageListener.getInstance(ConnectionManager.getInstance()).cancelProcessing();
        AppTestSupport.cleanUp();
        AppTestSupport.stopServers();
    }

    /** The address-book sync that a login starts would wait four minutes for answers a closed stream never gives. */
    private static void disconnect() throws Exception {
        // The boolean result is ignored, so after at most 20 s the SDK is disconnected even if the
        // sync is still running.
        AppTestSupport.settleUntil(20000, () -> !ContactSyncTask.isRunning());
        M800SDK.getInstance().getManagement().disconnect();
    }

    private static boolean connect() throws Exception {
        M800SDK.getInstance().getManagement().connect();
        // Returns true only if the app user shows as logged in within 20 s; every caller asserts
        // it.
        return AppTestSupport.settleUntil(20000, () -> AppTestSupport.loggedIn(GroupsTest.ME));
    }

    /** A user logged in from a plain smack client, as another device would. */
    public static XMPPTCPConnection smackClient(String user, String password) throws Exception {
        // The service domain given here is the same one the JIDs in these tests end with, so
        // addresses built from it match GroupsTest.ME and ChatTest.FRIEND.
        ConnectionConfiguration config = new ConnectionConfiguration("signup.messaging.example", 443, "jallatec.m800-api.com");
        // Security mode required means the connection demands TLS from the server.
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        config.setDebuggerEnabled(false);
        XMPPTCPConnection client = new XMPPTCPConnection(config);
        client.connect();
        // The resource "phone" makes this client's full JID the user's bare JID plus "/phone".
        client.login(user, password, "phone");
        return client;
    }

    /** The friend, signed up on another device with the name 王五, keeps the password the friend's client logs in with. */
    private static void friendSignedUpElsewhere() throws Exception {
        AppTestSupport.signedUpElsewhere("13900000000", "王五");
        // Overwritten after signedUpElsewhere so that the friend's smack login with "pw" matches
        // whatever that helper stored.
        Backend.servers().users.get("+8613900000000").password = "pw";
    }

    /** The name the app's friend list shows for the one friend (the list's other row is the user's own). */
    private static String friendInList() throws Exception {
        ListView friends = (ListView) AppTestSupport.open(JallatecFriendActivity.class, null).findViewById(R.id.rv_carModel1);
        // A count of 2 is the user's own row plus the friend. Row 1 is then read as the friend, so
        // this relies on the own row sorting first.
        assertTrue(AppTestSupport.settleUntil(20000, () -> friends.getAdapter() != null && friends.getAdapter().getCount() == 2));
        return ((TextView) friends.getAdapter().getView(1, null, friends).findViewById(R.id.title)).getText().toString();
    }

    /** The friend logs in from a plain smack client, as another device would. */
    private void friendLogsIn() throws Exception {
        friend = smackClient("+8613900000000", "pw");
        // The type filter passes only Message packets to this listener, so the cast holds.
        friend.addPacketListener(packet -> received.add((Message) packet), new PacketTypeFilter(Message.class));
    }

    private void friendSends(String text) throws Exception {
        // A chat-type message to the app user's bare JID, the form a one-to-one text takes.
        Message message = new Message(GroupsTest.ME, Message.Type.chat);
        message.setBody(text);
        friend.sendPacket(message);
    }

    @Test
    public void aSignedUpUserLogsIn() throws Exception {
        assertTrue(connect());
    }

    @Test
    public void textsGoBothWaysAndOnesSentWhileOfflineArriveOnTheNextLogin() throws Exception {
        AppM800Service service = AppTestSupport.chatService();
        assertTrue(connect());
        friendLogsIn();
        String roomId = ChatTest.openRoom(ChatTest.FRIEND);
        ChatActivity chat = AppTestSupport.open(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("RoomID", roomId).putExtra("type", 0));
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("你好");
        chat.findViewById(R.id.chat_send).performClick();
        assertTrue(AppTestSupport.settleUntil(20000, () -> !received.isEmpty()));
        assertEquals("你好", received.get(0).getBody());
        // The sender must be the user's bare JID followed by "/", that is a full JID with some
        // resource, which the app's login supplies.
        assertEquals(GroupsTest.ME + "/", received.get(0).getFrom().substring(0, GroupsTest.ME.length() + 1));
        // The chat screen is closed before the friend replies; the unread count of 1 expected
        // below is taken while no chat is open.
        AppTestSupport.closeScreens();

        friendSends("到了吗");
        // A one-slot array lets the polling lambda hand the item it found back out, since a lambda
        // cannot assign a local variable.
        SmsFragment.ChatRoomItem[] item = new SmsFragment.ChatRoomItem[1];
        assertTrue(AppTestSupport.settleUntil(20000, () -> {
            item[0] = service.getSmsItems().isEmpty() ? null : service.getSmsItems().get(0);
            return item[0] != null && item[0].unreadCount == 1;
        }));
        AppTestSupport.open(ChatActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("RoomID", item[0].roomId).putExtra("type", 0));
        // Opening the room's chat screen is what brings its unread count back to 0.
        assertTrue(AppTestSupport.settleUntil(20000, () -> service.getSmsItems().get(0).unreadCount == 0));
        AppTestSupport.closeScreens();

        // The offline phase starts here: the app logs out, the friend sends, and the app logs back
        // in.
        disconnect();
        // and the server has ended its session: a message routed there before it reads the stream's end would be lost
        assertTrue(AppTestSupport.settleUntil(20000, () -> !M800SDK.getInstance().getManagement().isConnected()
                && !Backend.servers().xmpp.isOnline(GroupsTest.ME)));
        // Sent only once the server no longer has the user online, so the server must store it and
        // deliver it on the next login.
        friendSends("路上堵车");
        assertTrue(connect());
        // Three entries are expected: the text sent earlier, the friend's first reply and this
        // offline text, which must be last (index 2).
        assertTrue(AppTestSupport.settleUntil(20000, () -> ChatTest.history(roomId).size() == 3));
        assertEquals("路上堵车", ((ContentChatMessage) ChatTest.history(roomId).get(2)).getText());
    }

    @Test
    public void aFriendRequestFromAnotherUserIsAcceptedOnTheNewFriendsScreen() throws Exception {
        friendSignedUpElsewhere();
        assertTrue(connect());
        friendLogsIn();
        List<Presence> presences = new CopyOnWriteArrayList<>();
        // Registered before the request goes out so that the subscribed reply is not missed.
        friend.addPacketListener(packet -> presences.add((Presence) packet), new PacketTypeFilter(Presence.class));
        // In XMPP a subscribe presence is the friend request; the status text is the greeting it
        // carries.
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(GroupsTest.ME);
        subscribe.setStatus("我是钱七");
        friend.sendPacket(subscribe);

        NewFriendActivity screen = AppTestSupport.open(NewFriendActivity.class, null);
        ListView requests = (ListView) screen.findViewById(R.id.new_friend_listview);
        // One pending request is expected, the friend's.
        assertTrue(AppTestSupport.settleUntil(20000, () -> requests.getAdapter().getCount() == 1));
        requests.getAdapter().getView(0, null, requests).findViewById(R.id.btn_accept_add_friend).performClick();
        assertTrue(AppTestSupport.settleUntil(20000, () -> {
            for (Presence p : presences) {
                if (p.getType() == Presence.Type.subscribed) return true;
            }
            return false;
        }));
        // Roster type both means a subscription exists in each direction, so accepting also
        // subscribed the app user to the friend.
        assertTrue(AppTestSupport.settleUntil(20000, () -> friend.getRoster().getEntry(GroupsTest.ME) != null
                && friend.getRoster().getEntry(GroupsTest.ME).getType() == RosterPacket.ItemType.both));
        assertTrue(AppTestSupport.settleUntil(20000, () -> {
            for (IM800Contact contact : M800SDK.getInstance().getContactManager().getContacts()) {
                if (contact.getUserProfile() != null && ChatTest.FRIEND.equals(contact.getUserProfile().getJID())) return true;
            }
            return false;
        }));
        // The name shown is the one the friend signed up with, not a name set by the app.
        assertEquals("王五", friendInList());
    }

    @Test
    public void aUserScannedFromTheirQrCodeIsFoundAndAddingThemSendsTheRequest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        friendSignedUpElsewhere();
        assertTrue(connect());
        friendLogsIn();
        List<Presence> presences = new CopyOnWriteArrayList<>();
        friend.addPacketListener(packet -> presences.add((Presence) packet), new PacketTypeFilter(Presence.class));
        File frame = new File(app.getCacheDir(), "frame.png");
        // Renders a 400x400 QR image encoding a user link that ends with the friend's number,
        // written to a file in the cache directory.
        assertTrue(QrCodeUtil.saveQrCode("http://m.carlink.example/user/+13900000000/face.shtml#join8613900000000", 400, 400, null, frame.getPath()));
        // Points the camera's frame setting at the QR image. It is cleared in finally so the
        // property does not leak into later tests.
        System.setProperty(CameraManager.FRAME_SETTING, frame.getPath());
        try {
            SweepActivity scanner = AppTestSupport.open(SweepActivity.class, null);
            // The surface callback is called by hand because no real surface is created under
            // Robolectric.
            scanner.surfaceCreated(((SurfaceView) scanner.findViewById(R.id.preview_view)).getHolder());
            Intent[] found = new Intent[1];
            // The assignment inside the lambda keeps the first started intent for the checks that
            // follow.
            assertTrue(AppTestSupport.settleUntil(20000, () -> (found[0] = shadowOf(app).getNextStartedActivity()) != null));
            assertEquals(PersonalActivity.class.getName(), found[0].getComponent().getClassName());
            PersonalActivity profile = AppTestSupport.open(PersonalActivity.class, found[0]);
            profile.findViewById(R.id.person_info_add_friend).performClick();
            // The sender is matched by prefix because the presence comes from the user's full JID,
            // with a resource.
            assertTrue(AppTestSupport.settleUntil(20000, () -> presences.stream().anyMatch(
                    p -> p.getType() == Presence.Type.subscribe && p.getFrom().startsWith(GroupsTest.ME))));
        } finally {
            System.clearProperty(CameraManager.FRAME_SETTING);
        }
    }

    @Test
    public void aGroupMadeOnTheCreateScreenReachesItsMembersAndCarriesTheirMessages() throws Exception {
        // A third user on the server, so both friends added below have accounts.
        Backend.servers().users.add("+8613911111111", "13911111111", "pw");
        AppTestSupport.addFriend(ChatTest.FRIEND, "+8613900000000", "王五", "wangwu");
        AppTestSupport.addFriend(GroupsTest.OTHER, "+8613911111111", "钱七", "qianqi");
        AppTestSupport.inForeground();
        assertTrue(connect());
        friendLogsIn();
        CreateMultiRoomActivity create = AppTestSupport.open(CreateMultiRoomActivity.class, null);
        ListView contacts = (ListView) create.findViewById(R.id.rv_carModel1);
        // Both friends must be listed before they are selected by row.
        assertTrue(AppTestSupport.settleUntil(20000, () -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 2));
        // Each click selects one friend; after both, the group has two invitees.
        contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
        contacts.performItemClick(contacts.getAdapter().getView(1, null, contacts), 1, 1);
        create.findViewById(R.id.creat_muc).performClick();
        IM800MultiUserChatRoomManager rooms = M800SDK.getInstance().getMultiUserChatRoomManager();
        // Two members here are the two invitees; the later kick leaving 1 shows that the app user
        // is not counted.
        assertTrue(AppTestSupport.settleUntil(20000, () -> rooms.getChatRooms().size() == 1 && rooms.getMembers(rooms.getChatRooms().get(0).getRoomId()).size() == 2));
        String roomId = rooms.getChatRooms().get(0).getRoomId();
        assertTrue(AppTestSupport.settleUntil(20000, () -> !received.isEmpty()));
        // The friend's first message must be the group-joined notice that names this room id.
        assertTrue(received.get(0).toXML().toString().contains("<joined xmlns=\"urn:elvavo:group\"><group id=\"" + roomId));

        // Group texts are sent to the multicast service with a group element naming the room. The
        // anonymous extension overrides toXML to write exactly that element.
        Message text = new Message("multicast.jallatec.m800-api.com", Message.Type.groupchat);
        text.setBody("出发了");
        text.addExtension(new DefaultPacketExtension("group", "jabber:client") {
            @Override
            public String toXML() {
                return "<group xmlns=\"jabber:client\" id=\"" + roomId + "\"/>";
            }
        });
        friend.sendPacket(text);
        assertTrue(AppTestSupport.settleUntil(20000, () -> ChatTest.history(roomId).stream().anyMatch(
                m -> m instanceof ContentChatMessage && "出发了".equals(((ContentChatMessage) m).getText()))));

        // The app's reply in the group must reach the friend as a member.
        M800SDK.getInstance().getChatMessageManager().sendTextMessage(roomId, "收到", null);
        assertTrue(AppTestSupport.settleUntil(20000, () -> received.stream().anyMatch(m -> "收到".equals(m.getBody()))));

        // Removing the other member leaves the friend as the single member counted.
        rooms.kickMember(roomId, GroupsTest.OTHER, null);
        assertTrue(AppTestSupport.settleUntil(20000, () -> rooms.getMembers(roomId).size() == 1));
    }

    @Test
    public void aMemberAddedOnTheAddScreenJoinsAndARenameOnTheNameScreenReachesTheMembers() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.addFriend(ChatTest.FRIEND, "+8613900000000", "王五", "wangwu");
        AppTestSupport.addFriend(GroupsTest.OTHER, "+8613911111111", "钱七", "qianqi");
        AppTestSupport.addProfile(GroupsTest.ME, "我", "wo");
        AppTestSupport.addProfile("+8613922222222@jallatec.m800-api.com", "赵六", "zhaoliu");
        AppTestSupport.inForeground();
        assertTrue(connect());
        friendLogsIn();
        IM800MultiUserChatRoomManager rooms = M800SDK.getInstance().getMultiUserChatRoomManager();
        // The group starts without the friend, who is added through the add screen below.
        rooms.createChatRoom("自驾群", new String[]{GroupsTest.OTHER, "+8613922222222@jallatec.m800-api.com"}, null);
        assertTrue(AppTestSupport.settleUntil(20000, () -> rooms.getChatRooms().size() == 1));
        String roomId = rooms.getChatRooms().get(0).getRoomId();
        PartocularsActivity details = AppTestSupport.open(PartocularsActivity.class, new Intent(app, PartocularsActivity.class).putExtra("RoomId", roomId));
        GridView members = (GridView) details.findViewById(R.id.info_man);
        // The grid must reach 5 cells before position 3 is clicked as the cell that opens the
        // add-member screen.
        assertTrue(AppTestSupport.settleUntil(20000, () -> members.getAdapter() != null && members.getAdapter().getCount() == 5));
        members.performItemClick(null, 3, 3);
        AddGroupMemberActivity add = AppTestSupport.open(AddGroupMemberActivity.class, shadowOf(app).getNextStartedActivity());
        ListView friends = (ListView) add.findViewById(R.id.rv_carModel1);
        assertTrue(AppTestSupport.settleUntil(20000, () -> friends.getAdapter() != null && friends.getAdapter().getCount() == 2));
        // Row order in the friend list is not fixed, so the row whose profile JID is the friend's
        // is found and clicked.
        int row = ChatTest.FRIEND.equals(((SortModel) friends.getAdapter().getItem(0)).getIM800Contact().getUserProfile().getJID()) ? 0 : 1;
        friends.performItemClick(friends.getAdapter().getView(row, null, friends), row, row);
        add.findViewById(R.id.creat_muc).performClick();
        // The friend learns of being added through a message naming the room.
        assertTrue(AppTestSupport.settleUntil(20000, () -> received.stream().anyMatch(m -> m.toXML().toString().contains("<group id=\"" + roomId))));
        // Three members now: the two initial invitees plus the friend.
        assertTrue(AppTestSupport.settleUntil(20000, () -> rooms.getMembers(roomId).size() == 3));

        ChangeGroupNameActivity rename = AppTestSupport.open(ChangeGroupNameActivity.class, new Intent(app, ChangeGroupNameActivity.class).putExtra("roomid", roomId));
        ((EditText) rename.findViewById(R.id.change_group_name_edit)).setText("周末自驾");
        rename.findViewById(R.id.change_group_name).performClick();
        // the notice comes from the one who renamed, and names them in the group's chat
        assertTrue(AppTestSupport.settleUntil(20000, () -> received.stream().anyMatch(
                m -> m.toXML().toString().contains("周末自驾") && m.getFrom().startsWith(GroupsTest.ME))));
        // The rename screen closes itself, and the room's subject is updated locally once the
        // server accepts.
        assertTrue(AppTestSupport.settleUntil(20000, () -> rename.isFinishing() && "周末自驾".equals(rooms.getChatRoomById(roomId).getSubject())));
        ChatActivity chat = AppTestSupport.open(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("RoomID", roomId).putExtra("type", 1));
        ListView list = (ListView) chat.findViewById(R.id.listview);
        // Each row is built in turn to find the rename notice, which the app shows in the user's
        // own first-person wording.
        assertTrue(AppTestSupport.settleUntil(20000, () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                TextView info = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.group_info_text);
                if (info != null && info.getText().toString().startsWith("我修改了群名称")) {
                    return true;
                }
            }
            return false;
        }));
    }

    @Test
    public void aPictureSentFromTheChatScreenIsUploadedAndReachesTheOtherUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage permission is granted up front so the image picker path is not stopped by a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File picture = ChatTest.picture(app, "picked.png");
        assertTrue(connect());
        friendLogsIn();
        ChatActivity chat = AppTestSupport.open(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("RoomID", ChatTest.openRoom(ChatTest.FRIEND)).putExtra("type", 0));
        chat.findViewById(R.id.chat_add_image).performClick();
        // The dialog's image option starts the album picker for a result; the test answers it with
        // the file path under PATHS, as the picker would.
        ShadowDialog.getLatestDialog().findViewById(R.id.chat_image_select).performClick();
        Intent album = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(album, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("PATHS", new ArrayList<>(Collections.singletonList(picture.getPath()))));
        assertTrue(AppTestSupport.settleUntil(20000, () -> !received.isEmpty()));
        // The file URL is taken from the received message XML and downloaded directly, so the
        // check covers the upload and not only the message.
        Matcher url = Pattern.compile("(http://files\\.messaging\\.example/files/[^<\"]+)").matcher(received.get(0).toXML());
        assertTrue(received.get(0).toXML().toString(), url.find());
        HttpURLConnection download = (HttpURLConnection) new URL(url.group(1)).openConnection();
        assertEquals(200, download.getResponseCode());
        assertTrue(download.getInputStream().readAllBytes().length > 0);
    }

    @Test
    public void aHeldVoiceClipAndAPickedPlaceSentFromTheChatScreenReachTheOtherUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // the microphone hears a noise of 3 s, in the 8 kHz mono the chat records
        byte[] noise = new byte[48000];
        new Random(7).nextBytes(noise);
        File heard = new File(app.getCacheDir(), "heard.wav");
        // 8000 Hz, 16-bit, one channel, signed, little-endian.
        AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
        // The frame count of 24000 matches the byte array, so the WAV file holds all 3 s.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(noise), format, 24000), AudioFileFormat.Type.WAVE, heard);
        assertTrue(connect());
        friendLogsIn();
        ChatActivity chat = AppTestSupport.open(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("RoomID", ChatTest.openRoom(ChatTest.FRIEND)).putExtra("type", 0));
        // Set only around the hold, and cleared in finally, so nothing later sees the microphone
        // file.
        System.setProperty("xiaoka.microphone", heard.getPath());
        try {
            // The record button is held for 2000 ms, so 2 s of the 3 s file should be sent.
            ChatTest.holdToTalk(chat, 2000);
        } finally {
            System.clearProperty("xiaoka.microphone");
        }
        // the friend gets the first 2 s of what was heard, as 2 s long (2'' in its bubble and the app's)
        Pattern sent = Pattern.compile("mime-type=\"audio/mp4a-latm\".*duration=\"2\\.0\".*<url>(http://files\\.messaging\\.example/files/[^<\"]+)");
        // The pattern needs, in this order, the audio mime type, a duration of 2.0 and a file URL.
        assertTrue(AppTestSupport.settleUntil(20000, () -> received.stream().anyMatch(m -> sent.matcher(m.toXML()).find())));
        Matcher url = received.stream().map(m -> sent.matcher(m.toXML())).filter(Matcher::find).findFirst().get();
        AudioInputStream clip = AudioSystem.getAudioInputStream(new ByteArrayInputStream(new URL(url.group(1)).openStream().readAllBytes()));
        // Duration is frames divided by frame rate. For example, 16000 frames at 8000 Hz gives 2.0
        // s, and ±0.2 s is accepted.
        assertEquals(2.0, clip.getFrameLength() / clip.getFormat().getFrameRate(), 0.2);
        byte[] sound = clip.readAllBytes();
        // The downloaded samples must equal the start of the noise byte for byte over the clip's
        // length, showing the first 2 s went out unchanged.
        assertTrue(Arrays.equals(Arrays.copyOf(noise, sound.length), sound));
        ListView list = (ListView) chat.findViewById(R.id.listview);
        // The last row is the voice message just sent; its bubble shows the duration in seconds.
        TextView bubble = (TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.tv_audio_content);
        assertEquals("2''", bubble.getText().toString());
        chat.findViewById(R.id.chat_add_location).performClick();
        // The location picker is answered with Lat and Lng extras, as the picker screen would
        // return them.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("Lat", 31.23).putExtra("Lng", 121.47));
        // The coordinates must arrive in a standard XMPP geoloc element.
        assertTrue(AppTestSupport.settleUntil(20000, () -> received.stream().anyMatch(m -> m.toXML().toString()
                .contains("<geoloc xmlns=\"http://jabber.org/protocol/geoloc\"><lat>31.23</lat><lon>121.47</lon>"))));
    }

    @Test
    public void aGroupMutedAndLeftOnItsDetailsScreenStaysMutedThenGoesAndTheMembersSeeTheLeave() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.addFriend(ChatTest.FRIEND, "+8613900000000", "王五", "wangwu");
        AppTestSupport.inForeground();
        assertTrue(connect());
        friendLogsIn();
        IM800MultiUserChatRoomManager rooms = M800SDK.getInstance().getMultiUserChatRoomManager();
        rooms.createChatRoom("自驾群", new String[]{ChatTest.FRIEND, GroupsTest.OTHER}, null);
        // The group list is opened first and kept, so it can be checked again after the leave.
        ListView list = (ListView) AppTestSupport.open(ChatGroupActivity.class, null).findViewById(R.id.group_listview);
        assertTrue(AppTestSupport.settleUntil(20000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
        String roomId = rooms.getChatRooms().get(0).getRoomId();
        Intent open = new Intent(app, PartocularsActivity.class).putExtra("RoomId", roomId);
        // One details screen is opened to tap the mute switch. A second one is opened afterwards
        // to check that the switch reads back the stored state.
        AppTestSupport.open(PartocularsActivity.class, open).findViewById(R.id.info_switch).performClick();
        assertTrue(AppTestSupport.settleUntil(20000, () -> rooms.isMuteModeEnabled(roomId)));
        PartocularsActivity details = AppTestSupport.open(PartocularsActivity.class, open);
        assertTrue(((CompoundButton) details.findViewById(R.id.info_switch)).isChecked());

        details.findViewById(R.id.info_finish_group).performClick();
        // Clicking the dialog's negative button is what goes on to leave the group.
        ShadowDialog.getLatestDialog().findViewById(R.id.negativeButton).performClick();
        // The friend, still a member, must receive a left notice naming the app user.
        assertTrue(AppTestSupport.settleUntil(20000, () -> received.stream().anyMatch(m -> m.toXML().toString()
                .contains("<left xmlns=\"urn:elvavo:group\"><member jid=\"" + GroupsTest.ME))));
        // Leaving finishes the details screen and empties the group list opened earlier.
        assertTrue(AppTestSupport.settleUntil(20000, () -> details.isFinishing() && list.getAdapter().getCount() == 0));
    }

    /** A group left with no callback is kept as read-only once the server accepts (isPublic reads the read-only flag). */
    @Test
    public void aGroupLeftWithNoCallbackIsKeptReadOnly() throws Exception {
        AppTestSupport.addFriend(ChatTest.FRIEND, "+8613900000000", "王五", "wangwu");
        assertTrue(connect());
        IM800MultiUserChatRoomManager rooms = M800SDK.getInstance().getMultiUserChatRoomManager();
        rooms.createChatRoom("自驾群", new String[]{ChatTest.FRIEND, GroupsTest.OTHER}, null);
        assertTrue(AppTestSupport.settleUntil(20000, () -> rooms.getChatRooms().size() == 1));
        String roomId = rooms.getChatRooms().get(0).getRoomId();
        // Before leaving, the read-only flag that isPublic reports is off.
        assertFalse(rooms.getChatRoomById(roomId).isPublic());
        rooms.leaveRoom(roomId, null);
        assertTrue(AppTestSupport.settleUntil(20000, () -> rooms.getChatRoomById(roomId).isPublic()));
    }

    @Test
    public void aNameAFriendSavesReachesTheAppsFriendList() throws Exception {
        friendSignedUpElsewhere();
        assertTrue(connect());
        friendLogsIn();
        // With accept_all, the friend's client accepts the app's subscription by itself.
        friend.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        // An outgoing request to the friend with an empty greeting.
        M800SDK.getInstance().getContactManager().addContactRequest(new M800AddContactRequest(ChatTest.FRIEND, "", M800AddContactRequest.Direction.Outgoing));
        // the friend's saved name follows the acceptance
        assertTrue(AppTestSupport.settleUntil(20000, () -> M800SDK.getInstance().getContactManager().getContacts().stream()
                .anyMatch(c -> ChatTest.FRIEND.equals(c.getUserProfile().getJID()) && "王五".equals(c.getUserProfile().getName()))));
        MUMSUpdateUserProfileRequest update = new MUMSUpdateUserProfileRequest();
        // The friend changes its own profile name through a management request that sets the name
        // attribute.
        update.setUserProfile(Collections.singletonList(new MUMSAttribute("com.elvavo.user.profile.name", "王老五")));
        friend.sendPacket(new ManagementRequestIQ(update));
        assertTrue(AppTestSupport.settleUntil(20000, () -> M800SDK.getInstance().getContactManager().getContacts().stream()
                .anyMatch(c -> ChatTest.FRIEND.equals(c.getUserProfile().getJID()) && "王老五".equals(c.getUserProfile().getName()))));
        // The list shows the updated name, not the one cached when the friendship began.
        assertEquals("王老五", friendInList());
    }

    @Test
    public void aFriendMadeOnAnotherDeviceIsInTheAppsFriendListByNameAfterTheAppLogsIn() throws Exception {
        friendSignedUpElsewhere();
        // The friend logs in while the app itself is still offline.
        friendLogsIn();
        friend.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        // The app user's account logs in from a separate smack client, standing in for another
        // device.
        XMPPTCPConnection phone = smackClient("+8613812345678", "password");
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(ChatTest.FRIEND);
        phone.sendPacket(subscribe);
        // The friendship is complete in both directions before the second device goes away.
        assertTrue(AppTestSupport.settleUntil(20000, () -> friend.getRoster().getEntry(GroupsTest.ME) != null
                && friend.getRoster().getEntry(GroupsTest.ME).getType() == RosterPacket.ItemType.both));
        // Disconnected before the app logs in, so the app learns of the friend only from the
        // server.
        phone.disconnect();

        assertTrue(connect());
        // After login the app must hold the friend as a contact with the profile name.
        assertTrue(AppTestSupport.settleUntil(20000, () -> M800SDK.getInstance().getContactManager().getContacts().stream()
                .anyMatch(c -> "王五".equals(c.getUserProfile().getName()))));
        assertEquals("王五", friendInList());
    }
}
