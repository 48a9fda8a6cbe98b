/*
 * Wraps one MediaPlayer at a time. Each play() releases the previous player, builds a new one,
 * prepares it synchronously and starts it, so the call blocks until prepare finishes. Every public
 * method is synchronized on the engine, and the prepared flag guards each use of the player. Calls
 * made before a successful play, after stop or after a failed prepare are therefore ignored or
 * answer 0. Completion reaches the listener as 1, and the buffering percent comes from the
 * player's callback.
 */
package cn.com.jallatec.xiaoka.music.player.sdk;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import cn.com.jallatec.xiaoka.music.listener.ProgressListener;
import cn.com.jallatec.xiaoka.music.player.MusicPlayerEngine;
import cn.com.jallatec.xiaoka.util.LogUtils;

/**
 * 基于 android.media.MediaPlayer 的播放引擎。play() 在调用线程上准备好音频后开始播放
 */
public class SdkPlayerEngine implements MusicPlayerEngine {

    /**
     * A null context selects the path-string data source in play(), as LegacyPlayerEngine does.
     */
    private final Context context;
    private MediaPlayer mediaPlayer;
    /**
     * True only between a successful prepare() and the next release.
     */
    private boolean prepared;
    private int bufferProgress;

    public SdkPlayerEngine(Context context) {
        this.context = context;
    }

    @Override
    public synchronized void play(String url, final ProgressListener listener) {
        // Releasing first keeps at most one MediaPlayer alive; calling play during playback drops
        // the old source.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Holds the latest percent, 0 to 100, which getBufferProgress and
                // getBufferPlayTime read.
                bufferProgress = percent;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (listener != null) {
                    // Only completion is forwarded to the listener; errors are only logged.
                    listener.onProgressChanged(1);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogUtils.error("SdkPlayerEngine onError what=" + what + ", extra=" + extra);
                // Returning false makes MediaPlayer call the completion listener too, so the
                // listener also gets 1 after a playback error.
                return false;
            }
        });
        try {
            if (context != null) {
                mediaPlayer.setDataSource(context, Uri.parse(url));
            } else {
                mediaPlayer.setDataSource(url);
            }
            // This prepare is synchronous; for a network address it waits on the network while the
            // engine lock is held.
            mediaPlayer.prepare();
            prepared = true;
            // 本地文件无需缓冲
            bufferProgress = url.startsWith("http") ? bufferProgress : 100;
            mediaPlayer.start();
        } catch (Exception e) {
            LogUtils.logError("SdkPlayerEngine.play url=" + url, e);
            // A failure in setting the source, preparing or starting leaves the engine released
            // with prepared false. Later calls do nothing, and the listener is not told.
            release();
        }
    }

    @Override
    public synchronized void pause() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public synchronized void resume() {
        if (prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    @Override
    public synchronized void stop() {
        release();
    }

    @Override
    public synchronized void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
            // Seeking also restarts a paused track.
            if (!mediaPlayer.isPlaying()) {
                mediaPlayer.start();
            }
        }
    }

    @Override
    public synchronized long getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public synchronized long getCurrentPlayTime() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public synchronized long getBufferPlayTime() {
        // A 200000 ms track buffered to 30 percent gives 60000 ms. Before prepare this gives 0,
        // because getDuration is 0.
        return getDuration() * bufferProgress / 100;
    }

    @Override
    public synchronized int getBufferProgress() {
        return prepared ? bufferProgress : 0;
    }

    private void release() {
        prepared = false;
        // Reset here so the next source's buffer reading starts from 0.
        bufferProgress = 0;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
