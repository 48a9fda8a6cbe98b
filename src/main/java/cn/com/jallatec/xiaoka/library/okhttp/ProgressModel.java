package cn.com.jallatec.xiaoka.library.okhttp;

/**
 * One progress event of a transfer: bytes so far, total length (-1 when unknown) and whether it
 * is finished.
 */
public class ProgressModel {
    private final long currentBytes;
    private final long contentLength;
    private final boolean done;

    public ProgressModel(long currentBytes, long contentLength, boolean done) {
        this.currentBytes = currentBytes;
        this.contentLength = contentLength;
        this.done = done;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public long getContentLength() {
        return contentLength;
    }

    public boolean isDone() {
        return done;
    }
}
