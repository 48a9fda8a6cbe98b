package cn.com.jallatec.xiaoka.chatcore;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import cn.com.jallatec.xiaoka.util.UserRequest;
import servers.Servers;

/**
 * The app backend's replacement (stubs/servers) for a test class, with this JVM pointed at it,
 * and a user of it logged in as the login screen does.
 */
final class Backend {
    private static Servers servers;
    private static final Map<String, String> saved = new HashMap<>();

    private Backend() {
    }

    static void start() throws Exception {
        servers = Servers.start(0, new File("stubs/servers/data"), new File("target/chatcore-servers"), null);
        for (Map.Entry<String, String> e : servers.setting().entrySet()) {
            saved.put(e.getKey(), System.getProperty(e.getKey()));
            System.setProperty(e.getKey(), e.getValue());
        }
    }

    static void stop() {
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

    /** Registers (once) and logs in; the backend then knows the requests by the login's mark. */
    static void logIn(Context context, String phone) {
        UserRequest.registerUser(context, phone, "pw", phone.substring(0, 3) + "****" + phone.substring(7));
        String mark = UserRequest.loginUser(context, phone, "pw").get("mark");
        context.getSharedPreferences("login_config", 0).edit().putString("mark", mark).commit();
    }
}
