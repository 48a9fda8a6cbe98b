package cn.com.jallatec.xiaoka.library.okhttp;

import com.squareup.okhttp.r;
import com.squareup.okhttp.x;

import java.io.IOException;

import okio.l;

/**
 * Response body that reports the cumulative bytes read to listener as the body is consumed.
 */
public class DownloadProgressBody extends x {
    private final x body;
    private final DownloadProgressListener listener;
    private okio.e source;

    public DownloadProgressBody(x originalBody, DownloadProgressListener listener) {
        this.body = originalBody;
        this.listener = listener;
    }

    @Override
    public r a() {
        return body.a();
    }

    @Override
    public long b() {
        return body.b();
    }

    @Override
    public okio.e c() {
        // The source is wrapped only once, so every read passes through the counting wrapper.
        if (source == null) {
            source = l.a(wrapSource(body.c()));
        }
        return source;
    }

    private okio.r wrapSource(okio.r source) {
        return new okio.h(source) {
            long totalBytesRead = 0L;

            @Override
            public long a(okio.c sink, long byteCount) throws IOException {
                long bytesRead = super.a(sink, byteCount);
                // read() returns the number of bytes read, or -1 if this source is exhausted.
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                // done is true only on the end-of-stream read. contentLength comes from the
                // wrapped body and may be -1 when unknown.
                listener.onProgress(totalBytesRead, body.b(), bytesRead == -1);
                return bytesRead;
            }
        };
    }
}
