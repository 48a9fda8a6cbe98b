/*
 * Callback that reports playback progress as a single int.
 */
package cn.com.jallatec.xiaoka.music.listener;

/**
 * 播放进度监听
 */
public interface ProgressListener {
    void onProgressChanged(int progress);
}
