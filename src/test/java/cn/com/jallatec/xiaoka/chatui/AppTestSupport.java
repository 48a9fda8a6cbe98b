package cn.com.jallatec.xiaoka.chatui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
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
