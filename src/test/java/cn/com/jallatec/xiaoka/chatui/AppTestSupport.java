package cn.com.jallatec.xiaoka.chatui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.com.jallatec.xiaoka.HomeActivity;
import cn.com.jallatec.xiaoka.communicate.Bean.AppDB;
import cn.com.jallatec.xiaoka.communicate.service.AppM800Service;
import cn.com.jallatec.xiaoka.communicate.utils.LocalCallStatusUtil;
import cn.com.jallatec.xiaoka.iflytek.BroadcastService;
import cn.com.jallatec.xiaoka.util.LoginUtil;

import com.elvavo.channel.packet.ManagementRequestIQ;
import com.elvavo.chat.ChatGroup;
import com.elvavo.chat.ElvavoChatMember;
import com.elvavo.chat.ElvavoChatRoom;
import com.elvavo.chat.ElvavoMessage;
import com.elvavo.chat.patch.RoomSyncPatch;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.connect.impl.ReconnectionManager;
import com.elvavo.database.AppDatabase;
import com.elvavo.database.ChatMessageRecord;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.management.messages.MUMSUserSignupRequest;
import com.elvavo.management.messages.dto.MUMSAttribute;
import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800Client;
import com.m800.msme.impl.CallSession;
import com.m800.sdk.M800SDK;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;


/**
 * What the chat screens' tests share: the replacement servers with their setting for this JVM,
 * and letting the app's background work finish while the main looper runs what it posts.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    static void startServers() throws Exception {
        cn.com.jallatec.xiaoka.map.Backend.start();
    }

    static void stopServers() {
        cn.com.jallatec.xiaoka.map.Backend.stop();
    }

    /** A user who signed up on another device, through the servers' management service; its user name is its PIN. */
    public static void signedUpElsewhere(String phone, String name) throws Exception {
        MUMSUserSignupRequest user = new MUMSUserSignupRequest();
        user.setPhoneNumber(phone);
        user.setCountryCode("CN");
        user.setNonVerifiedMode(true);
        user.setDeviceId("friend-phone");
        user.setCarrierName("jallatec.m800-api.com");
        user.setUserProfile(Collections.singletonList(new MUMSAttribute("com.elvavo.user.profile.name", name)));
        cn.com.jallatec.xiaoka.map.Backend.servers.components.get("mgmt.elvavo.com").answer("signup@jallatec.m800-api.com", "set",
                new ManagementRequestIQ(user).getChildElementXML());
    }

    /**
     * Logged in as the user, on the session that stays: the SDK connected as jid, the server holding
     * its session, and no reconnection of the SDK running. A sign-up (the app's login is one) runs
     * on a session of the unregistered user and, when its provisioning brings new allocations, logs
     * in as the user through the SDK's forced reconnect; the address-book sync that the app starts
     * on the first connect forces one when it finds the login not done yet. Each drops the session
     * at hand, and the SDK's reconnection task runs until the new one is logged in.
     */
    static boolean loggedIn(String jid) throws ReflectiveOperationException {
        if (!M800SDK.getInstance().getManagement().isConnected() || !jid.equals(ElvavoDatabase.UserSettings.currentUser.getString())
                || !cn.com.jallatec.xiaoka.map.Backend.servers().xmpp.isOnline(jid)) {
            return false;
        }
        Field heartbeat = ConnectionManager.class.getDeclaredField("heartbeat");
        Field task = ReconnectionManager.class.getDeclaredField("reconnectFuture");
        heartbeat.setAccessible(true);
        task.setAccessible(true);
        Future<?> reconnection = (Future<?>) task.get(heartbeat.get(ConnectionManager.getInstance()));
        return reconnection == null || reconnection.isDone();
    }

    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /** Opens a screen (created, started, resumed, visible); closeScreens ends it after the test. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        screens.add(controller);
        return controller.setup().get();
    }

    /**
     * Pauses, stops and destroys the screens the test opened, newest first, so what they register
     * in the app's singletons (voice handlers, listeners) doesn't reach the next test.
     */
    static void closeScreens() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = screens.get(i);
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                System.err.println("chatui tests: closing " + controller.get().getClass().getSimpleName() + ": " + e);
            }
        }
        screens.clear();
    }

    /**
     * Takes back what a chat test leaves in the JVM-wide state the next tests (any part's) would
     * otherwise meet: the screens it opened, a call still up in the call engine, the spoken-text
     * queue, the "app is calling" mark, the login record, the app's call-log database and the messaging SDK's data
     * (its database helper, settings cache and provisioning cache are static, so a sign-up would
     * outlive the test). It does what the SDK's own clearAllUserData does to the database.
     */
    static void cleanUp() {
        RuntimeException first = null;
        for (Runnable step : new Runnable[]{AppTestSupport::closeScreens, AppTestSupport::hangUpCalls,
                () -> settle(200), AppTestSupport::forgetAppState, AppTestSupport::forgetMessagingData}) {
            try {
                step.run();
            } catch (RuntimeException e) {
                System.err.println("chatui tests: cleaning up: " + e);
                first = first == null ? e : first;
            }
        }
        if (first != null) {
            throw first;
        }
    }

    private static void hangUpCalls() {
        M800SDK sdk = M800SDK.getInstance();
        M800Client client = sdk == null ? null : sdk.getRealtimeClient();
        if (client != null) {
            for (String id : client.getServices()) {
                M800Call call = client.getCall(id);
                if (call != null) {
                    call.accept(); // the SDK's readable name of the member that hangs up (hangUp holds)
                }
            }
        }
        // the call wrappers are cached by call id in a static map the engine never empties
        ((Map<?, ?>) staticField(CallSession.class, "sessions")).clear();
    }

    private static void forgetAppState() {
        LocalCallStatusUtil.getInstance().setCalling(false);
        // the login record and the "logged in" mark AppConfig's singleton keeps
        LoginUtil.clearLoginRecord();
        ((List<?>) staticField(BroadcastService.class, "queue")).clear();
        BroadcastService.cancelled = false;
        AppDB.deleteDB(RuntimeEnvironment.getApplication());
    }

    private static void forgetMessagingData() {
        AppDatabase.deleteAndRecreate(RuntimeEnvironment.getApplication(), true);
        try {
            Field provision = ElvavoDatabase.ServerSettings.class.getDeclaredField("provisionInfo");
            provision.setAccessible(true);
            provision.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ChatMessageRecord.outgoingMessageIds.clear();
        ElvavoChatRoom.ROOMS_BY_ID.clear();
        ElvavoMessage.messageCache.clear();
    }

    private static Object staticField(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app in the foreground, as Android reports it to ActivityManager.getRunningTasks (the
     * chat service asks before it notifies a new message; Robolectric reports no tasks at all).
     */
    static void inForeground() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, HomeActivity.class);
        task.baseActivity = task.topActivity;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    /**
     * The app's crash reporters (installed by BaseApplication.onCreate) end the process after an
     * uncaught exception in any thread; under test that would end the whole test JVM. This puts a
     * handler in front that records the exception instead.
     */
    static void guardCrashes() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                System.err.println("chatui tests: uncaught in " + t.getName());
                e.printStackTrace();
            }
        });
    }

    /**
     * Puts a friend in the messaging SDK's store, as a roster sync leaves one: the user row (jid,
     * phone) and the profile row (name, pinyin) that the SDK's user view joins.
     */
    static void addFriend(String jid, String phone, String name, String pinyin) {
        SQLiteDatabase db = AppDatabase.getDatabase();
        db.execSQL("INSERT INTO ElvavoUser(contactId, jid, phone, subscriptionStatus) VALUES (?,?,?,?)",
                new Object[]{jid.hashCode(), jid, phone, "both"});
        db.execSQL("INSERT INTO UserProfile(jid, name, pinYinName, gender) VALUES (?,?,?,?)",
                new Object[]{jid, name, pinyin, 0});
    }

    /** A user's profile as the SDK keeps it after looking the user up. */
    static void addProfile(String jid, String name, String pinyin) {
        AppDatabase.getDatabase().execSQL("INSERT INTO UserProfile(jid, name, pinYinName, gender) VALUES (?,?,?,?)",
                new Object[]{jid, name, pinyin, 0});
    }

    /** An incoming friend request as the SDK stores it, with the requester's profile known locally. */
    static void addIncomingRequest(String jid, String name, String pinyin) {
        SQLiteDatabase db = AppDatabase.getDatabase();
        db.execSQL("INSERT INTO AddFriendRequest(jid, creationDate, direction, note) VALUES (?,?,?,?)",
                new Object[]{jid, System.currentTimeMillis(), 0, "hi"});
        addProfile(jid, name, pinyin);
    }

    /** The app's chat service, bound as a screen binds it (the app's start has created it). */
    static AppM800Service chatService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final AtomicReference<AppM800Service> service = new AtomicReference<>();
        app.bindService(new Intent(app, AppM800Service.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service.set(((AppM800Service.LocalBinder) binder).getService());
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        settleUntil(20000, () -> service.get() != null);
        cn.com.jallatec.xiaoka.chatcore.Chat.loaded(service.get());
        return service.get();
    }

    /**
     * A group as the SDK keeps one after a group sync from the server: the room with its name,
     * the owner as creator and the other members.
     */
    static void addGroup(String roomId, String name, String owner, String... members) {
        ChatGroup group = new ChatGroup();
        group.setGroupId(roomId);
        group.setSubject(name);
        group.setVersion(1);
        ElvavoChatMember creator = new ElvavoChatMember(owner);
        creator.setRole(ElvavoChatMember.Role.Admin); // the one who made the group administers it
        creator.setActive(true);
        group.setOwner(creator);
        group.addMember(creator);
        for (String jid : members) {
            ElvavoChatMember member = new ElvavoChatMember(jid);
            member.setRole(ElvavoChatMember.Role.Member);
            member.setActive(true);
            group.addMember(member);
        }
        new RoomSyncPatch(group, true).applyPatch();
    }

    /**
     * Ends the address-book sync that a login starts (ContactSyncTask, a JVM-wide one at a time): it
     * waits up to minutes for answers to requests the session may no longer carry.
     */
    public static void endAddressBookSync() throws Exception {
        settleUntil(15000, () -> {
            for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                if (java.util.Arrays.toString(t.getValue()).contains("CountDownLatch.await")
                        && java.util.Arrays.toString(t.getValue()).contains("ContactSyncTask.performSync")) {
                    t.getKey().interrupt();
                }
            }
            return !com.elvavo.account.ContactSyncTask.isRunning();
        });
    }

    /** Runs the main looper (advancing its clock) for about the given real time. */
    static void settle(long millis) {
        long until = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settles until the condition holds or the time is up. */
    static boolean settleUntil(long millis, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long until = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < until) {
            if (condition.call()) {
                return true;
            }
            settle(100);
        }
        return condition.call();
    }
}
