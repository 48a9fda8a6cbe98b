/*
 * Wraps a request body so writing it reports upload progress. Type and length come from the
 * wrapped body; writeTo puts a counting ForwardingSink under a buffer, lets the wrapped body write
 * through it, then flushes so every byte reaches the real sink and is counted.
 */
package cn.com.jallatec.xiaoka.library.okhttp;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 *
 * [进度监察者]
 *
 */
public class UploadProgressBody extends RequestBody {
    private final  RequestBody body;
    private final  UploadProgressListener listener;
    private BufferedSink sink;

    public UploadProgressBody(RequestBody body, UploadProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A new counting sink is built on each write, since a retry or redirect writes the body
        // again to a new sink and counts from zero.
        this.sink = Okio.buffer(wrapSink(sink));
        body.writeTo(this.sink);
        // Without this flush, bytes still in the buffer would never pass through write() and done
        // would not be reported.
        this.sink.flush();
    }

    private Sink wrapSink(Sink sink) {
        return new ForwardingSink(sink) {
            long bytesWritten = 0L;
            long contentLength = 0L;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // Fetched on the first write and kept; an unknown length of -1 is not 0, so it
                // stays -1.
                if (contentLength == 0) {
                    contentLength = UploadProgressBody.this.contentLength();
                }
                bytesWritten += byteCount;
                // done turns true when bytes written equal the length: three writes of 8192 to a
                // 24576-byte body report done only on the third. With a length of -1, done never
                // turns true.
                listener.onProgress(bytesWritten, contentLength, bytesWritten == contentLength);
            }
        };
    }
}
