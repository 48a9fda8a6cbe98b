/*
 * Receives upload progress: bytes written so far, total length, and whether writing finished.
 */
package cn.com.jallatec.xiaoka.library.okhttp;

public interface ProgressRequestListener {
    void onRequestProgress(long bytesWritten, long contentLength, boolean done);
}
