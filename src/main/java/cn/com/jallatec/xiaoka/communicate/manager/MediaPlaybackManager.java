/*
 * Keeps one lazily created MediaPlaybackManager and starts a caller-supplied MediaPlayer through
 * it, logging instead of rethrowing any exception raised by start.
 */
package cn.com.jallatec.xiaoka.communicate.manager;

import android.media.MediaPlayer;

import cn.com.jallatec.xiaoka.util.LogUtils;

/**
 *媒体播放管理类
 */
public class MediaPlaybackManager {
    public static MediaPlaybackManager instance;

    private MediaPlaybackManager() {

    }

    /**
     * Creates the shared instance on the first call and returns that same instance on later calls.
     */
    public static MediaPlaybackManager getInstance() {
        synchronized (new Object()) {
            if (instance == null) {
                instance = new MediaPlaybackManager();
            }
        }
        return instance;
    }

    /**
     * 播放
     *
     * @param mediaPlayer
     */
    public void play(MediaPlayer mediaPlayer) {
        try {
            mediaPlayer.start();
        } catch (Exception e) {
            // A player in the wrong state only produces a log entry.
            LogUtils.logException(e);
        }
    }

}
