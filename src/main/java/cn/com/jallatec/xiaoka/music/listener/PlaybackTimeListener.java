/*
 * Callback that reports current, cache and total times during playback.
 */
package cn.com.jallatec.xiaoka.music.listener;

/**
 * 播放进度变化，包括播放时间
 */
public interface PlaybackTimeListener {
    void onPlaybackTimeChanged(long currentTime, long cacheTime,long totalTime, int totalCacheTime);
}
