package com.elvavo.filetransfer;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * This class extends MultipartEntity implementing a progress listener,
 * that the mutipart entity calls during the entity serialization to send
 * bytes to the host.<br/>
 * In order to get the progress, we simply proxy the output stream with our
 * FilterOutputStream implementation.
 */
public class ProgressMultipartEntity extends MultipartEntity {

    /**
     * A listener for the progress output, the listener is
     * notified each time that some bytes have been sent.
     */
    public interface ProgressListener {
        /**
         * bytesSent is the running total since the write started, not the amount added by this
         * call.
         */
        void onProgress(long bytesSent);
    }

    /**
     * This class proxies an output stream, it does not modify the behavior of the
     * original stream but notifies a ProgressListener each time that some bytes have
     * been written to the stream.
     */
    public static class ProgressOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long bytesWritten;

        public ProgressOutputStream(OutputStream out, ProgressListener listener){
            super(out);
            this.listener = listener;
            this.bytesWritten = 0;
        }

        /**
         * The listener is called on the writing thread after every write, with the cumulative
         * count.
         */
        @Override
        public void write(byte buffer[], int offset, int length) throws IOException {
            this.out.write(buffer, offset, length);
            this.bytesWritten += length;
            this.listener.onProgress(this.bytesWritten);
        }

        @Override
        public void write(int oneByte) throws IOException {
            this.out.write(oneByte);
            this.bytesWritten ++;
            this.listener.onProgress(this.bytesWritten);
        }
    }

    private final ProgressListener listener;

    public ProgressMultipartEntity(ProgressListener listener) {
        super();
        this.listener = listener;
    }

    /**
     * The entity always reports itself as not chunked, whatever its parts contain.
     */
    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        // Each call wraps the stream in a new counter, so progress restarts at zero whenever the
        // entity is written again.
        super.writeTo(new ProgressOutputStream(outputStream, this.listener));
    }
}
