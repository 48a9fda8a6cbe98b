package cn.com.jallatec.xiaoka.library.okhttp;

import com.squareup.okhttp.q;
import com.squareup.okhttp.t;
import com.squareup.okhttp.w;

import java.io.IOException;

/**
 *
 * [下载文件的回调函数]
 *
 */
public class DownloadProgressClient {

    /**
     * Returns a client whose added interceptor wraps each response body in DownloadProgressBody,
     * so reading the body reports progress to listener.
     */
    public static t withDownloadProgress(t client, final DownloadProgressListener listener) {
        t clientCopy = client.x();
        clientCopy.v().add(new q() {
            @Override
            public w a(q.a_2 chain) throws IOException {
                w originalResponse = chain.a(chain.a());
                return originalResponse.g().a(
                        new DownloadProgressBody(originalResponse.f(), listener))
                        .a();
            }
        });

        return clientCopy;
    }
}
