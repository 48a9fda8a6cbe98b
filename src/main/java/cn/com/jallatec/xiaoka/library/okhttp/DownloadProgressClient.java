/*
 * Builds a client whose responses report download progress to a listener: a network interceptor
 * swaps each response body for a DownloadProgressBody that wraps it.
 */
package cn.com.jallatec.xiaoka.library.okhttp;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 *
 * [下载文件的回调函数]
 *
 */
public class DownloadProgressClient {

    public static OkHttpClient withDownloadProgress(OkHttpClient client, final DownloadProgressListener listener) {
        // Cloned so the interceptor goes only on the returned copy; the client passed in gains no
        // interceptor.
        OkHttpClient clientCopy = client.clone();
        clientCopy.networkInterceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Response originalResponse = chain.proceed(chain.request());
                return originalResponse.newBuilder().body(
                        new DownloadProgressBody(originalResponse.body(), listener))
                        .build();
            }
        });

        return clientCopy;
    }
}
