package cn.com.jallatec.xiaoka.library.okhttp;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

/**
 * Wraps an OkHttp response body so reading it reports progress. Type and length come from the
 * wrapped body; source() builds one buffered source over a counting ForwardingSource, which hands
 * the running total, the length and a done flag to the listener on each read.
 */
public class DownloadProgressBody extends ResponseBody {
    private final ResponseBody body;
    private final DownloadProgressListener listener;
    private BufferedSource source;

    public DownloadProgressBody(ResponseBody originalBody, DownloadProgressListener listener) {
        this.body = originalBody;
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
    public BufferedSource source() throws IOException {
        // Built once and cached, so repeated source() calls share one byte count instead of
        // restarting at zero.
        if (source == null) {
            source = Okio.buffer(wrapSource(body.source()));
        }
        return source;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {
            long totalBytesRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long bytesRead = super.read(sink, byteCount);
                // read() returns the number of bytes read, or -1 if this source is exhausted.
                totalBytesRead += bytesRead != -1 ? bytesRead : 0;
                // Called on every read, the final -1 read included: reads of 4096 and 1000 then -1
                // give totals 4096, 5096, 5096, with done true only on the last. The length may be
                // -1 when unknown.
                listener.onProgress(totalBytesRead, body.contentLength(), bytesRead == -1);
                return bytesRead;
            }
        };
    }
}
