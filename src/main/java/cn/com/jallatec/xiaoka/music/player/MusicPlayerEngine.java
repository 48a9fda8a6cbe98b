/*
 * Lets the player drive interchangeable audio backends. SdkPlayerEngine and its subclass
 * LegacyPlayerEngine implement it.
 */
package cn.com.jallatec.xiaoka.music.player;

import cn.com.jallatec.xiaoka.music.listener.ProgressListener;

/**
 * 音频播放引擎。时间单位为毫秒
 */
public interface MusicPlayerEngine {

    /**
     * 播放一个地址（网络地址或本地文件），播放完毕时 listener 收到 1
     */
    void play(String url, ProgressListener listener);

    void pause();

    void resume();

    void stop();

    /**
     * The position is in milliseconds from the start of the audio.
     */
    void seekTo(int position);

    long getDuration();

    long getCurrentPlayTime();

    /** 已缓冲到的时间 */
    long getBufferPlayTime();

    /** 已缓冲的百分比 */
    int getBufferProgress();
}
