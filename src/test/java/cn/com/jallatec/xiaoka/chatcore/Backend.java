package cn.com.jallatec.xiaoka.chatcore;

import android.content.Context;


import cn.com.jallatec.xiaoka.util.UserRequest;

/**
 * The app backend's replacement (stubs/servers) for a test class, with this JVM pointed at it,
 * and a user of it logged in as the login screen does.
 */
final class Backend {

    private Backend() {
    }

    static void start() throws Exception {
        cn.com.jallatec.xiaoka.map.Backend.start();
    }

    static void stop() {
        cn.com.jallatec.xiaoka.map.Backend.stop();
    }

    /** Registers (once) and logs in; the backend then knows the requests by the login's mark. */
    static void logIn(Context context, String phone) {
        UserRequest.registerUser(context, phone, "pw", phone.substring(0, 3) + "****" + phone.substring(7));
        String mark = UserRequest.loginUser(context, phone, "pw").get("mark");
        context.getSharedPreferences("login_config", 0).edit().putString("mark", mark).commit();
    }
}
