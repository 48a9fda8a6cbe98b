/*
 * Callback interface that receives playback progress updates as one int value.
 */
package cn.com.jallatec.xiaoka.music.listener;

public interface OnProgressUpdateListener {
    void onProgressUpdate(int progress);
}
