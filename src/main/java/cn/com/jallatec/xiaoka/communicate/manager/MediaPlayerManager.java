/*
 * Lazily created single instance that starts a given MediaPlayer, optionally sets a completion
 * listener, and logs any exception instead of throwing it.
 */
package cn.com.jallatec.xiaoka.communicate.manager;

import android.media.MediaPlayer;

import cn.com.jallatec.xiaoka.util.LogUtils;

public class MediaPlayerManager {
    public static MediaPlayerManager mMediaPlayerManager;

    private MediaPlayerManager() {
    }

    /**
     * Creates the instance on first call and returns the same one after that.
     */
    public static MediaPlayerManager getInstance() {
        synchronized (new Object()) {
            if (mMediaPlayerManager == null) {
                mMediaPlayerManager = new MediaPlayerManager();
            }
        }
        return mMediaPlayerManager;
    }

    /**
     * 播放音频片段
     */
    public void playRaw(MediaPlayer mMediaPlayer, MediaPlayer.OnCompletionListener mOnCompletionListener) {
        try {
            mMediaPlayer.start();
            mMediaPlayer.setOnCompletionListener(mOnCompletionListener);
        } catch (Exception e) {
            LogUtils.logException(e);
        }

    }

    /**
     * Same as the other overload, but no completion listener is set.
     */
    public void playRaw(MediaPlayer mMediaPlayer) {
        try {
            mMediaPlayer.start();
        } catch (Exception e) {
            LogUtils.logException(e);
        }
    }
}
