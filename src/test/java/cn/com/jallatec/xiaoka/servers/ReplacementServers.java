package cn.com.jallatec.xiaoka.servers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elvavo.database.ElvavoDatabase;
import com.m800.sdk.M800SDK;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.util.LoginUtil;
import cn.com.jallatec.xiaoka.util.UserRequest;

/**
 * Starts the replacement servers of stubs/servers for a test class and gives this JVM their
 * setting (the proxy, trust store and public key properties); stop() takes the setting back.
 */
final class ReplacementServers {
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    private ReplacementServers() {
    }

    static void start() throws Exception {
        cn.com.jallatec.xiaoka.map.Backend.start();
    }

    static void stop() {
        cn.com.jallatec.xiaoka.map.Backend.stop();
    }

    /** Runs the main looper until the condition holds (at most fifteen seconds). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /**
     * A user registered and logged in on the backend, as the login screen records it, and signed
     * up to the messaging service, as its sign-up stores it (that server is not replaced here).
     */
    static void signIn(Context context, String phone) throws Exception {
        UserRequest.registerUser(context, phone, "secret1", phone.substring(0, 3) + "****" + phone.substring(7));
        LoginUtil.recordLoginSuccess(context, phone, UserRequest.loginUser(context, phone, "secret1").get("mark"));
        waitFor(() -> M800SDK.getInstance() != null);
        ElvavoDatabase.UserSettings.currentUser.setString("+86" + phone + "@jallatec.m800-api.com");
        ElvavoDatabase.UserSettings.setToken("token");
        ElvavoDatabase.UserSettings.setPassword("secret");
    }

    /** Opens a screen as Android does; cleanUp() closes it. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Closes the screens opened and takes back what signIn and a logged-in start leave in statics. */
    static void cleanUp() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).get().isDestroyed()) {
                screens.get(i).pause().stop().destroy();
            }
        }
        screens.clear();
        ElvavoDatabase.UserSettings.currentUser.setString(null);
        ElvavoDatabase.UserSettings.carrier.setString(null);
        ElvavoDatabase.UserSettings.setPassword(null);
        AppConfig.getInstance().getAppInfo().setJid(null);
        LoginUtil.clearLoginRecord();
    }
}
