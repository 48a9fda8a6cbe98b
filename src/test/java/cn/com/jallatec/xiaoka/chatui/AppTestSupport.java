package cn.com.jallatec.xiaoka.chatui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.com.jallatec.xiaoka.communicate.Bean.AppDB;
import cn.com.jallatec.xiaoka.communicate.utils.LocalCallStatusUtil;
import cn.com.jallatec.xiaoka.iflytek.BroadcastService;
import cn.com.jallatec.xiaoka.util.LoginUtil;

import com.elvavo.database.AppDatabase;
import com.elvavo.database.ChatMessageRecord;
import com.elvavo.database.ElvavoDatabase;
import com.m800.msme.api.M800Call;
import com.m800.msme.api.M800Client;
import com.m800.msme.impl.CallSession;
import com.m800.sdk.M800SDK;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import servers.Servers;

/**
 * What the chat screens' tests share: the replacement servers with their setting for this JVM,
 * and letting the app's background work finish while the main looper runs what it posts.
 */
final class AppTestSupport {

    private static Servers servers;
    private static final Map<String, String> saved = new HashMap<>();

    private AppTestSupport() {
    }

    static void startServers() throws Exception {
        servers = Servers.start(0, new File("stubs/servers/data"), new File("target/servers-chatui"), null);
        for (Map.Entry<String, String> e : servers.setting().entrySet()) {
            saved.put(e.getKey(), System.getProperty(e.getKey()));
            System.setProperty(e.getKey(), e.getValue());
        }
    }

    static void stopServers() {
        for (Map.Entry<String, String> e : saved.entrySet()) {
            if (e.getValue() == null) {
                System.clearProperty(e.getKey());
            } else {
                System.setProperty(e.getKey(), e.getValue());
            }
        }
        saved.clear();
        if (servers != null) {
            servers.stop();
            servers = null;
        }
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
        closeScreens();
        Application app = RuntimeEnvironment.getApplication();
        try {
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
            Field sessions = CallSession.class.getDeclaredField("sessions");
            sessions.setAccessible(true);
            ((Map<?, ?>) sessions.get(null)).clear();
        } catch (RuntimeException | ReflectiveOperationException e) {
            System.err.println("chatui tests: hanging up: " + e);
        }
        settle(200);
        LocalCallStatusUtil.getInstance().setCalling(false);
        // the login record and the "logged in" mark AppConfig's singleton keeps
        LoginUtil.clearLoginRecord();
        try {
            Field queue = BroadcastService.class.getDeclaredField("queue");
            queue.setAccessible(true);
            ((List<?>) queue.get(null)).clear();
            BroadcastService.cancelled = false;
            AppDB.deleteDB(app);
            AppDatabase.deleteAndRecreate(app, true);
            Field provision = ElvavoDatabase.ServerSettings.class.getDeclaredField("provisionInfo");
            provision.setAccessible(true);
            provision.set(null, null);
            ChatMessageRecord.outgoingMessageIds.clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
