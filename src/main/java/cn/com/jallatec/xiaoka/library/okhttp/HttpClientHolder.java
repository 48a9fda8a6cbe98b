/*
 * Holds one OkHttpClient, used by FileTransfer, set up once in the static initializer with 30 s
 * connect, 20 s write and 30 s read timeouts, plus a UTF-8 JSON media type.
 */
package cn.com.jallatec.xiaoka.library.okhttp;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

public class HttpClientHolder {

    public static final OkHttpClient client;
    public static final MediaType jsonMediaType;
    static {
        client = new OkHttpClient();
        client.setConnectTimeout(30L, TimeUnit.SECONDS);
        client.setWriteTimeout(20L, TimeUnit.SECONDS);
        client.setReadTimeout(30L, TimeUnit.SECONDS);
        jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    }
}
