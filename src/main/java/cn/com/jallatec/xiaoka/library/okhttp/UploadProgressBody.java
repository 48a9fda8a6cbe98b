package cn.com.jallatec.xiaoka.library.okhttp;

import com.squareup.okhttp.r;
import com.squareup.okhttp.v;

import java.io.IOException;

import okio.l;
import okio.q;

/**
 *
 * [进度监察者]
 *
 */
public class UploadProgressBody extends v {
    /**
     * Wraps a request body and reports bytes written to listener. Media type and length come from
     * the wrapped body.
     */
    private final  v body;
    private final  UploadProgressListener listener;
    private okio.d sink;

    public UploadProgressBody(v body, UploadProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public r a() {
        return body.a();
    }

    @Override
    public long b() throws IOException {
        return body.b();
    }

    @Override
    public void a(okio.d sink) throws IOException {
        // The counting sink is built on the first write and reused for later writes.
        if (this.sink == null) {
            this.sink = l.a(wrapSink((q)sink));
        }
        body.a(this.sink);
        // Flushing pushes buffered bytes through the counting sink, so the final progress event
        // fires before returning.
        this.sink.flush();
    }

    private q wrapSink(q sink) {
        return new okio.g(sink) {
            long bytesWritten = 0L;
            long contentLength = 0L;

            @Override
            public void a_(okio.c source, long byteCount) throws IOException {
                super.a_(source, byteCount);
                // The length is read lazily on the first chunk. Example: a 1000-byte body written
                // as 600 then 400 reports done only on the second call.
                if (contentLength == 0) {
                    contentLength = UploadProgressBody.this.b();
                }
                bytesWritten += byteCount;
                listener.onProgress(bytesWritten, contentLength, bytesWritten == contentLength);
            }
        };
    }
}
