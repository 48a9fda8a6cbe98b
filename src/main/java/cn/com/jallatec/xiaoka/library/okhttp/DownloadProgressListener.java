package cn.com.jallatec.xiaoka.library.okhttp;

/**
 * Receives bytes read so far, the total length and whether the body is finished.
 */
public interface DownloadProgressListener {
    void onProgress(long currentBytes, long contentLength, boolean done);
}
