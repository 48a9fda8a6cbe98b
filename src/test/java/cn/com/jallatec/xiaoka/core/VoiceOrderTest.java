package cn.com.jallatec.xiaoka.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.com.jallatec.xiaoka.HomeActivity;
import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.chatui.AppTestSupport;
import cn.com.jallatec.xiaoka.chatui.ChatTest;
import cn.com.jallatec.xiaoka.chatui.MessagingServerTest;
import cn.com.jallatec.xiaoka.communicate.msg.ChatActivity;
import cn.com.jallatec.xiaoka.communicate.utils.LocalCallStatusUtil;
import cn.com.jallatec.xiaoka.communicate.view.CallScreenActivity;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderActivity;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderHandler;
import cn.com.jallatec.xiaoka.iflytek.MessageStore;
import cn.com.jallatec.xiaoka.iflytek.bean.MaskMessage;
import cn.com.jallatec.xiaoka.map.activity.NaviActivity;
import cn.com.jallatec.xiaoka.map.activity.RoutePlanActivity;
import cn.com.jallatec.xiaoka.music.playback.PlayServiceHelper;
import cn.com.jallatec.xiaoka.music.view.MusicRadioActivity;
import cn.com.jallatec.xiaoka.music.view.PlaySearchActivity;

import com.amap.api.navi.AMapNavi;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoMessage;
import com.elvavo.chat.MessageListener;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.database.AppDatabase;
import com.elvavo.database.ChatMessageRecord;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;
import com.m800.msme.impl.CallSession;
import com.m800.sdk.M800SDK;
import com.m800.sdk.chat.ContentChatMessage;
import com.m800.sdk.chat.IM800ChatMessage;
import com.m800.sdk.chat.group.GroupMember;

import cn.com.jallatec.xiaoka.map.Backend;
import cn.com.jallatec.xiaoka.map.NavigationJobsTest;
import servers.messaging.Users;

/** Voice orders from the home screen: the wake word, said commands (volume, a page, navigation), orders that name a place, number, friend or song (made out by the speech stand-in's text understanding), choosing the n-th of the friends found, and a phrase the chat robot answers. */
@RunWith(RobolectricTestRunner.class)
public class VoiceOrderTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // a screen that an earlier test left in front keeps its fuzzy voice handler, which would take the phrases said here
        IflytekOrderHandler.keepRegistrations = false;
        IflytekOrderHandler.getInstance().clearListener();
    }

    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** The replacement servers (music search, chat robot), with the app pointed at them. */
    private void startServers() throws Exception {
        Backend.start();
    }

    private boolean signedUp;
    /** A friend's client, logged in to the messaging server as another device would. */
    private XMPPTCPConnection friend;

    /** A signed-up user of the messaging SDK (once the app's start has configured it) with these friends (jid, name). */
    private void signedUpWithFriends(String... jidsAndNames) throws Exception {
        for (int i = 0; i < 400 && M800SDK.getInstance() == null; i++) {
            Thread.sleep(50);
            idle(50);
        }
        signedUp = true;
        ElvavoDatabase.UserSettings.currentUser.set("+8613812345678@jallatec.m800-api.com");
        ElvavoDatabase.UserSettings.setToken("token");
        ElvavoDatabase.UserSettings.setPassword("password");
        MUMSApplicationProvisionalInformation provision = new MUMSApplicationProvisionalInformation();
        provision.setAttributes(Collections.singletonList(new MUMSAttribute("com.elvavo.user.pin", "x1k2a3")));
        provision.setAllocations(Collections.<MUMSInstanceAllocation>emptyList());
        ElvavoDatabase.ServerSettings.saveProvisionInfo(provision);
        // the user and profile rows a roster sync leaves, which the SDK's contact list joins
        SQLiteDatabase db = AppDatabase.getDatabase();
        for (int i = 0; i < jidsAndNames.length; i += 2) {
            db.execSQL("INSERT INTO ElvavoUser(contactId, jid, phone, subscriptionStatus) VALUES (?,?,?,?)",
                    new Object[]{jidsAndNames[i].hashCode(), jidsAndNames[i], jidsAndNames[i].substring(3, 14), "both"});
            db.execSQL("INSERT INTO UserProfile(jid, name, pinYinName, gender) VALUES (?,?,?,?)",
                    new Object[]{jidsAndNames[i], jidsAndNames[i + 1], "", 0});
        }
    }

    /** The screen (or call) the app starts next, waited for as the said words reach the app. */
    private Intent startedNext() throws Exception {
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(100);
            idle(100);
            next = shadowOf(app).getNextStartedActivity();
        }
        return next;
    }

    /** The chat screen the app starts next (MsgUtil.chat starts it once the SDK has the room). */
    private Intent chatOpened() throws Exception {
        Intent next = startedNext();
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        System.clearProperty("iflytek.heard");
        System.clearProperty("iflytek.wakeup");
        System.clearProperty("amap.location");
        AMapNavi.getInstance(app).destroy();
        // the call engine's call wrappers, cached by call id in a static map
        Field sessions = CallSession.class.getDeclaredField("sessions");
        sessions.setAccessible(true);
        ((Map<?, ?>) sessions.get(null)).clear();
        // set by the voice button when no overlay comes to take it back
        IflytekOrderHandler.keepRegistrations = false;
        if (friend != null) {
            friend.disconnect();
            AppTestSupport.endAddressBookSync();
            M800SDK.getInstance().getManagement().disconnect();
        }
        Backend.stop();
        if (signedUp) {
            // the SDK's receiving task, its database, settings and caches (static) as a sign-up leaves them
            MessageListener.getInstance(ConnectionManager.getInstance()).cancelProcessing();
            AppDatabase.deleteAndRecreate(app, true);
            Field provision = ElvavoDatabase.ServerSettings.class.getDeclaredField("provisionInfo");
            provision.setAccessible(true);
            provision.set(null, null);
            ChatMessageRecord.outgoingMessageIds.clear();
            ElvavoChatRoom.ROOMS_BY_ID.clear();
            ElvavoMessage.messageCache.clear();
        }
    }

    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the voice button on the home screen and opens the overlay it starts. */
    private ActivityController<IflytekOrderActivity> sayToTheOverlay(String heard) {
        ActivityController<HomeActivity> homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
        screens.add(homeScreen);
        HomeActivity home = homeScreen.get();
        shadowOf(app).clearNextStartedActivities();
        home.findViewById(R.id.iv_xiaoka).performClick();
        Intent overlay = shadowOf(app).getNextStartedActivity();
        assertEquals(IflytekOrderActivity.class.getName(), overlay.getComponent().getClassName());
        // said only now, so that no other listening session (home's start) takes it first
        System.setProperty("iflytek.heard", heard);
        ActivityController<IflytekOrderActivity> controller = Robolectric.buildActivity(IflytekOrderActivity.class, overlay).setup();
        screens.add(controller);
        // VoiceCommandManager drops results that come within 3 s of the start on the wall clock
        sleep(3100);
        return controller;
    }

    private static boolean shown(List<MaskMessage> messages, MaskMessage.UserType type, String text) {
        for (MaskMessage message : new ArrayList<>(messages)) {
            if (message.senderMessageType == type && text.equals(message.senderMessageContent)) {
                return true;
            }
        }
        return false;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Test
    public void theWakeWordOpensTheVoiceOverlay() {
        // not the first start (which writes the default settings, wake-up off), and wake-up on
        app.getSharedPreferences("jallatec_config", 0).edit().putBoolean("first_install", false).commit();
        app.getSharedPreferences("set_config", 0).edit().putBoolean("speak_wake_up", true).commit();
        System.setProperty("iflytek.wakeup", "小咖小咖");
        Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();
        idle(2000);
        assertEquals(IflytekOrderActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theOverlayOpenAgainFromNavigationReturnsThereOnClose() {
        ActivityController<IflytekOrderActivity> overlay = Robolectric.buildActivity(IflytekOrderActivity.class,
                new Intent(app, IflytekOrderActivity.class)).setup();
        screens.add(overlay);
        overlay.newIntent(new Intent(app, IflytekOrderActivity.class).putExtra("navi_start", true));
        shadowOf(app).clearNextStartedActivities();
        overlay.get().findViewById(R.id.iv_close).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NaviActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
    }

    @Test
    public void aKnownPhraseRunsItsCommandAndClosesTheOverlay() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        ActivityController<IflytekOrderActivity> overlay = sayToTheOverlay("声音调大点");
        idle(5000);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(overlay.get().isFinishing());
    }

    @Test
    public void saidPagesAndNavigationOpenTheirScreens() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sayToTheOverlay("打开智能电台");
        idle(5000);
        assertEquals(MusicRadioActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        app.getSharedPreferences("quick_address", 0).edit().putString("gohomelatitude", "30.2741").putString("gohomelongitude", "120.1551").commit();
        sayToTheOverlay("导航回家");
        idle(5000);
        Intent route = shadowOf(app).getNextStartedActivity();
        assertEquals(RoutePlanActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(1, route.getIntExtra("plantype", 0));
    }

    @Test
    public void saidPlacesOpenTheRoutePlanToThem() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        System.setProperty("amap.location", "31.2317,121.4753");
        sayToTheOverlay("导航到外滩");
        Intent route = startedNext();
        assertEquals(RoutePlanActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(2, route.getIntExtra("plantype", 0));
        assertEquals("外滩", route.getStringExtra("endAddress"));
        ActivityController<RoutePlanActivity> plan = Robolectric.buildActivity(RoutePlanActivity.class, route).setup();
        screens.add(plan);
        plan.windowFocusChanged(true);
        idle(100);
        assertTrue(((TextView) plan.get().findViewById(R.id.tv_time_short_time)).getText().toString().endsWith("分钟"));
        // before its countdown starts navigation
        plan.pause().stop().destroy();

        sayToTheOverlay("从人民广场到外滩");
        route = startedNext();
        assertEquals(3, route.getIntExtra("plantype", 0));
        assertEquals("人民广场", route.getStringExtra("startAddress"));
        assertEquals("外滩", route.getStringExtra("endAddress"));

        sayToTheOverlay("去东方明珠的路线");
        route = startedNext();
        assertEquals(2, route.getIntExtra("plantype", 0));
        assertEquals("东方明珠", route.getStringExtra("endAddress"));
    }

    @Test
    public void aCallOrderDialsTheNumberOrCallsTheFriendByName() throws Exception {
        sayToTheOverlay("打电话给10086");
        Intent call = startedNext();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:10086", call.getDataString());
        LocalCallStatusUtil.getInstance().setCalling(false);

        signedUpWithFriends("+8613900000001@jallatec.m800-api.com", "李四");
        sayToTheOverlay("给李四打网络电话");
        Intent callScreen = startedNext();
        assertEquals(CallScreenActivity.class.getName(), callScreen.getComponent().getClassName());
        assertEquals("+8613900000001", M800SDK.getInstance().getRealtimeClient().getCall(callScreen.getStringExtra("callID")).getCaller());
        // hung up on the call screen
        ActivityController<CallScreenActivity> onCall = Robolectric.buildActivity(CallScreenActivity.class, callScreen).setup();
        screens.add(onCall);
        onCall.get().findViewById(R.id.btn_cancel).performClick();
        idle(100);
    }

    @Test
    public void aPlayOrderPlaysTheSongFound() throws Exception {
        startServers();
        sayToTheOverlay("播放晴天示例曲");
        assertEquals(PlaySearchActivity.class.getName(), startedNext().getComponent().getClassName());
        // the play service starts the song on its own thread
        for (int i = 0; i < 100 && PlayServiceHelper.getAudioPlayService().getCurrentAudio() == null; i++) {
            Thread.sleep(50);
            idle(50);
        }
        assertEquals("晴天示例曲", PlayServiceHelper.getAudioPlayService().getCurrentAudio().title);
    }

    @Test
    public void anUnknownPhraseIsShownAndTheChatRobotAnswersIt() throws Exception {
        startServers();
        ActivityController<IflytekOrderActivity> overlay = sayToTheOverlay("给我讲个笑话");
        List<MaskMessage> messages = MessageStore.getInstance().getMessages();
        // the words and their "processing" line are shown once the understanding service has not
        // matched them; the robot's answer takes that line's place below the words and is spoken
        String answer = "司机问导航：还有多远？导航说：前方路口请掉头。";
        for (int i = 0; i < 100 && !NavigationJobsTest.spoken(answer); i++) {
            Thread.sleep(100);
            idle(100);
        }
        assertEquals(2, messages.size());
        assertTrue(shown(messages.subList(0, 1), MaskMessage.UserType.USER, "给我讲个笑话"));
        assertTrue(shown(messages.subList(1, 2), MaskMessage.UserType.AI, answer));
        assertTrue(NavigationJobsTest.spoken(answer));
        // nothing matched, so the overlay stays open
        assertTrue(!overlay.get().isFinishing());
    }

    @Test
    public void aMessageOrderSendsTheTextToTheFriend() throws Exception {
        signedUpWithFriends("+8613900000001@jallatec.m800-api.com", "李四");
        sayToTheOverlay("给李四发消息我晚点到");
        Intent chat = chatOpened();
        assertEquals("我晚点到", chat.getStringExtra("messageContent"));
        // the chat screen sends the text as it opens, and it stays in the room's history
        screens.add(Robolectric.buildActivity(ChatActivity.class, chat).setup());
        String roomId = chat.getStringExtra("RoomID");
        List<IM800ChatMessage> history = Collections.emptyList();
        for (int i = 0; i < 200 && history.isEmpty(); i++) {
            Thread.sleep(100);
            idle(100);
            history = M800SDK.getInstance().getChatMessageManager().getMessages(roomId, 10, false);
        }
        assertEquals("我晚点到", ((ContentChatMessage) history.get(0)).getText());
        assertEquals(IM800ChatMessage.Direction.Outgoing, history.get(0).getDirection());
    }

    @Test
    public void withTwoFriendsOfTheNameSayingTheSecondOpensTheChatWithTheSecondShown() throws Exception {
        signedUpWithFriends("+8613900000001@jallatec.m800-api.com", "张三", "+8613900000002@jallatec.m800-api.com", "张三");
        // the overlay lists the friends found (name, then number), speaks the prompt, listens again and hears "the n-th"
        sayToTheOverlay("给张三发消息|第二个");
        String roomId = chatOpened().getStringExtra("RoomID");
        List<String> numbers = new ArrayList<>();
        for (MaskMessage message : MessageStore.getInstance().getMessages()) {
            if (message.senderMessageContent.matches("[0-9]+")) {
                numbers.add(message.senderMessageContent);
            }
        }
        assertEquals(2, numbers.size());
        List<String> members = new ArrayList<>();
        for (GroupMember member : M800SDK.getInstance().getSingleUserChatRoomManager().getParticipants(roomId)) {
            members.add(member.getJid());
        }
        // the list shows each friend's number without the country code
        assertTrue(members.toString().contains(numbers.get(1)));
        assertTrue(!members.toString().contains(numbers.get(0)));
    }

    @Test
    public void withTwoFriendsOfTheNameSayingTheEleventhSaysThereAreNotThatMany() throws Exception {
        signedUpWithFriends("+8613900000001@jallatec.m800-api.com", "张三", "+8613900000002@jallatec.m800-api.com", "张三");
        sayToTheOverlay("给张三发消息|第十一个");
        List<MaskMessage> messages = MessageStore.getInstance().getMessages();
        for (int i = 0; i < 200 && !shown(messages, MaskMessage.UserType.AI, "没有这么多个张三呢"); i++) {
            Thread.sleep(100);
            idle(100);
        }
        assertTrue(shown(messages, MaskMessage.UserType.AI, "没有这么多个张三呢"));
    }

    @Test
    public void aMessageOrderByNumberReachesTheFriendsClientAndANumberOfNoFriendIsNotFound() throws Exception {
        startServers();
        // 张伟 signed up on another device, and is the user's friend under the name the messaging server gave him
        AppTestSupport.signedUpElsewhere("13922223333", "张伟");
        Users.User zhang = Backend.servers().users.byPhone("+8613922223333");
        zhang.password = "pw";
        Backend.servers().users.add("+8613812345678", "13812345678", "password");
        signedUpWithFriends(zhang.name + "@jallatec.m800-api.com", "张伟");
        // with the provisioning the servers hand out, so that the SDK logs in there
        ChatTest.signedUp();
        M800SDK.getInstance().getManagement().connect();
        friend = MessagingServerTest.smackClient(zhang.name, "pw");
        List<Message> received = new CopyOnWriteArrayList<>();
        friend.addPacketListener(packet -> received.add((Message) packet), new PacketTypeFilter(Message.class));

        sayToTheOverlay("给13922223333发消息说晚上见");
        screens.add(Robolectric.buildActivity(ChatActivity.class, chatOpened()).setup());
        for (int i = 0; i < 200 && received.stream().noneMatch(m -> "晚上见".equals(m.getBody())); i++) {
            Thread.sleep(100);
            idle(100);
        }
        assertTrue(received.stream().anyMatch(m -> "晚上见".equals(m.getBody())));

        sayToTheOverlay("给13800001111发消息说晚上见");
        List<MaskMessage> messages = MessageStore.getInstance().getMessages();
        for (int i = 0; i < 100 && !shown(messages, MaskMessage.UserType.AI, "没有找到您说的联系人,请再说一次"); i++) {
            Thread.sleep(100);
            idle(100);
        }
        assertTrue(shown(messages, MaskMessage.UserType.AI, "没有找到您说的联系人,请再说一次"));
    }
}
