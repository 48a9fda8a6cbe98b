package cn.com.jallatec.xiaoka.map;

import android.content.Context;

import com.squareup.okhttp.ConnectionPool;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import cn.com.jallatec.xiaoka.library.okhttp.HttpClientHolder;
import cn.com.jallatec.xiaoka.util.UserRequest;
import servers.Servers;

/**
 * The replacement servers of stubs/servers for a test class, with their setting given to this
 * JVM while they run, and a signed-in user. Test classes share the app's HTTP client and its
 * pooled connections, which lead through the proxy of the servers that were running when they
 * were opened; the pool is emptied whenever servers start or stop. The servers' keys live in the
 * same work folder as the servers' own tests use (target/servers-test): the JVM trusts the first
 * certificate authority it is given, so all test classes must share one. OkHttp keeps the TLS
 * set-up of its first https call for good (a static), also of one made while no servers ran
 * (an upload of the voice overlay), which trusts no servers' certificate: the app's client gets
 * one made from the setting while the servers run, and so does the JVM's default https factory.
 */
public final class Backend {

    public static Servers servers;
    private static final Map<String, String> saved = new HashMap<>();
    private static SSLSocketFactory savedHttps;

    private Backend() {
    }

    public static void start() throws Exception {
        ConnectionPool.getDefault().evictAll();
        servers = Servers.start(0, new File("stubs/servers/data"), new File("target/servers-test"), null);
        for (Map.Entry<String, String> e : servers.setting().entrySet()) {
            saved.put(e.getKey(), System.getProperty(e.getKey()));
            System.setProperty(e.getKey(), e.getValue());
        }
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, null, null);
        HttpClientHolder.client.setSslSocketFactory(tls.getSocketFactory());
        // so does the JVM's default https factory, which the SDK's HttpClient (phone verification) takes
        savedHttps = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    /** The running servers (their messaging accounts, for example). */
    public static Servers servers() {
        return servers;
    }

    public static void stop() {
        for (Map.Entry<String, String> e : saved.entrySet()) {
            if (e.getValue() == null) {
                System.clearProperty(e.getKey());
            } else {
                System.setProperty(e.getKey(), e.getValue());
            }
        }
        saved.clear();
        HttpClientHolder.client.setSslSocketFactory(null);
        if (savedHttps != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(savedHttps);
        }
        if (servers != null) {
            servers.stop();
            servers = null;
        }
        ConnectionPool.getDefault().evictAll();
    }

    /** Registers the phone number if need be and keeps the login mark as the app does. */
    public static void signIn(Context context, String phone) {
        UserRequest.registerUser(context, phone, "pw", phone.substring(0, 3) + "****" + phone.substring(7));
        String mark = UserRequest.loginUser(context, phone, "pw").get("mark");
        context.getSharedPreferences("login_config", 0).edit().putString("mark", mark).commit();
    }
}
