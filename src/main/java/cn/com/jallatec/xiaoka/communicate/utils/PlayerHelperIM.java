/*
 * Plays one chat voice message at a time through a single MediaPlayer owned by a lazily created
 * singleton. play releases any earlier player and prepares the new URL asynchronously. It starts
 * playback in onPrepared, where it registers the player with AppAudioManager as CHAT_AUDIO.
 * Completion, a blank URL or a setup error all pass through endPlay, which runs the callback,
 * resets the voice icon and fires OnPlayFinishClick. Pause, seek and position queries do nothing
 * until onPrepared has set isMediaPlayerReady. stop and stopVoice release the player and
 * unregister it.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.ImageView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseCallback;
import cn.com.jallatec.xiaoka.music.service.AppAudioManager;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;

import com.m800.sdk.chat.IM800ChatMessage;

public class PlayerHelperIM {

    private MediaPlayer myMedia;
    private String url;
    /**
     * Reset to false at each play and set true only in onPrepared; every control method checks it
     * together with myMedia != null, so calls made while preparing, or after stop, are ignored.
     */
    boolean isMediaPlayerReady = false;
    private OnPlayFinishClick mOnPlayFinishClick;
    public IM800ChatMessage.Direction mDirection;
    /**
     * Never assigned in this class; endPlay and stopVoice stop it when a caller has set it.
     */
    public AnimationDrawable mDrawable;
    public ImageView mImageView;
    /**
     * Last buffering percentage reported, reset to 0 for each new play.
     */
    public int bufferPercent = 0;

    private PlayerHelperIM() {

    }

    public static PlayerHelperIM getInstance() {
        return PlayerHelperFactory.playerHelper;
    }

    /**
     * Holder-class idiom: the JVM creates the instance on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class PlayerHelperFactory {
        private static PlayerHelperIM playerHelper = new PlayerHelperIM();
    }


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void play(String palyUrl) {
        play(palyUrl, null, null, null);
    }

    /**
     * 播放mp3
     *
     * @param playUrl               要播放的URL
     * @param playCompletionCallback 播放完成后的回调
     */
    public synchronized void play(final String playUrl, final BaseCallback<String> playCompletionCallback, final ImageView imageView, final IM800ChatMessage.Direction direction) {
        // Kept in fields so that stopVoice can later reset the icon of the message currently
        // playing.
        mDirection = direction;
        mImageView = imageView;
        LogUtils.debug("PlayerHelperIM paly url=" + playUrl);
        if (StringUtil.isBlank(playUrl)) {
            LogUtils.error("playUrl 不能为空");
            // A blank URL still goes through endPlay, so the caller's callback, icon reset and
            // onFinish run as if playback had ended.
            endPlay(playUrl, playCompletionCallback, imageView, direction);
            return;
        }
        try {
            isMediaPlayerReady = false;
            url = playUrl;
            // Any earlier player is stopped and released, and its exceptions are swallowed. The
            // finally block always drops the reference and unregisters CHAT_AUDIO, even when
            // release fails.
            if (myMedia != null) {
                try {
                    myMedia.stop();
                    myMedia.release();
                } catch (Exception e) {

                } finally {
                    myMedia = null;
                    AppAudioManager.getInstants().removeAudioFromAudioType(AppAudioManager.AudioType.CHAT_AUDIO);
                }
            }
            myMedia = new MediaPlayer();
            myMedia.setAudioStreamType(AudioManager.STREAM_MUSIC);
            myMedia.setDataSource(url);
            bufferPercent = 0;
            // prepareAsync returns at once; playback begins only in the onPrepared listener below.
            myMedia.prepareAsync();
            myMedia.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    LogUtils.debug("IM MediaPlayer onPrepared");
                    isMediaPlayerReady = true;
                    mp.start();
                    // The player is registered with AppAudioManager only after it has actually
                    // started.
                    AppAudioManager.getInstants().addManSpeakAudios(AppAudioManager.AudioType.CHAT_AUDIO, myMedia);

                }
            });
            myMedia.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Natural end of the clip takes the same cleanup path as a failed or blank
                    // request.
                    endPlay(url, playCompletionCallback, imageView, direction);
                }
            });
            myMedia.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    // Progress is logged only until buffering has reached 100 percent.
                    if (bufferPercent != 100) {
                        LogUtils.debug("PlayerHelperIM bufferPercent=" + percent);
                    }
                    bufferPercent = percent;
                }
            });
        } catch (Exception e) {
            LogUtils.logError("IM播放器错误", e);
            // Failures from setDataSource or prepareAsync end the request through endPlay instead
            // of leaving the caller waiting.
            endPlay(playUrl, playCompletionCallback, imageView, direction);
        }
    }

    /**
     * Ends a play, finished or failed: the callback gets the URL, the animation stops, the icon
     * goes back to the idle three bars on the message's side, and onFinish runs.
     */
    private void endPlay(String playedUrl, BaseCallback<String> playCompletionCallback, ImageView imageView, IM800ChatMessage.Direction direction) {
        if (playCompletionCallback != null) {
            playCompletionCallback.callback(playedUrl);
        }
        if (mDrawable != null) {
            mDrawable.stop();
        }
        if (direction != null && imageView != null) {
            if (direction.equals(IM800ChatMessage.Direction.Outgoing)) {
                imageView.setBackgroundResource(R.mipmap.voice_right_three);
            } else {
                imageView.setBackgroundResource(R.mipmap.voice_left_three);
            }
        }
        if (mOnPlayFinishClick != null)  mOnPlayFinishClick.onFinish();
    }

    public void setOnPlayFinishClick(OnPlayFinishClick onPlayFinishClick) {
        mOnPlayFinishClick = onPlayFinishClick;
    }

    public interface OnPlayFinishClick{
        void onFinish();
    };
    public void pause() {
        if (isMediaPlayerReady && myMedia != null) {
            myMedia.pause();
        }
    }

    public void continuePlay() {
        if (isMediaPlayerReady && myMedia != null) {
            myMedia.start();
        }
    }

    /**
     * Releases only the player; the animation and icon are left as they are, which stopVoice
     * handles. No callback or onFinish is fired.
     */
    public void stop() {
        if (myMedia != null) {
            try {
                myMedia.stop();
                myMedia.release();
            } catch (IllegalStateException e) {
                LogUtils.logError("IM播放器停止异常", e);
            } finally {
                myMedia = null;
                AppAudioManager.getInstants().removeAudioFromAudioType(AppAudioManager.AudioType.CHAT_AUDIO);
            }
        }
    }

    /**
     * Uses the direction and view stored by the last play to restore the idle icon.
     */
    public void stopVoice() {
        stop();
        if (mDrawable != null) {
            mDrawable.stop();
        }
        if (mDirection != null && mImageView != null) {
            if (mDirection.equals(IM800ChatMessage.Direction.Outgoing)) {
                mImageView.setBackgroundResource(R.mipmap.voice_right_three);
            } else {
                mImageView.setBackgroundResource(R.mipmap.voice_left_three);
            }
        }
    }


    /*
    * 获取当前播放的位置
    * */
    public int getPlayCurrentTime() {
        // Returns 0 before onPrepared and after stop, because myMedia is null once stopped.
        return isMediaPlayerReady && myMedia != null ? myMedia.getCurrentPosition() : 0;
    }

    public int getPlayDuration() {
        return isMediaPlayerReady && myMedia != null ? myMedia.getDuration() : 0;
    }

    /**
     * Seeks, then resumes playback, so it also restarts a paused player.
     */
    public void seekToMusicAndPlay(int millisecond) {
        if (isMediaPlayerReady && myMedia != null) {
            myMedia.seekTo(millisecond);
            myMedia.start();
        }
    }

    public void seekToMusic(int millisecond) {
        if (isMediaPlayerReady && myMedia != null) {
            myMedia.seekTo(millisecond);
        }
    }

    /**
     * Returns a boxed Boolean that is false whenever the player is not ready or has been released.
     */
    public Boolean isPlaying() {
        return isMediaPlayerReady && myMedia != null ? myMedia.isPlaying() : false;
    }
}
