package cn.com.jallatec.xiaoka.library.okhttp;

import com.squareup.okhttp.r;
import com.squareup.okhttp.t;

import java.util.concurrent.TimeUnit;

/**
 * One shared client for all requests. Its three timeouts are set once here: 30, 20 and 30 seconds.
 */
public class HttpClientHolder {

    public static final t client;
    public static final r jsonMediaType;
    static {
        client = new t();
        client.a(30L, TimeUnit.SECONDS);
        client.c(20L, TimeUnit.SECONDS);
        client.b(30L, TimeUnit.SECONDS);
        jsonMediaType = r.a("application/json; charset=utf-8");
    }
}
