package cn.com.jallatec.xiaoka.library.okhttp;

/**
 * Receives bytes written so far, the total length and whether all were written.
 */
public interface UploadProgressListener {
    void onProgress(long currentBytes, long contentLength, boolean done);
}
