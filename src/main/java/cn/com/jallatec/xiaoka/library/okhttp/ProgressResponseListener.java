/*
 * Receives download progress: bytes read so far, total length, and whether reading finished.
 */
package cn.com.jallatec.xiaoka.library.okhttp;

public interface ProgressResponseListener {
    void onResponseProgress(long bytesRead, long contentLength, boolean done);
}
