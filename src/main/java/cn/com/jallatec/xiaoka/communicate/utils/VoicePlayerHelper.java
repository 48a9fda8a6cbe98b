/*
 * Plays one chat voice clip at a time from a URL through a single shared MediaPlayer and restores
 * the bubble's voice icon when playback ends or fails. play replaces any previous player, prepares
 * the new one asynchronously and starts it in onPrepared, registering it with AppAudioManager as
 * chat audio; release and stopAndResetView tear it down and clear that state. The completion,
 * empty-URL and error paths each call the callback and finish listener, stop animationDrawable if
 * set, and set the left or right voice_three icon by direction.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.ImageView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.ResultCallback;
import cn.com.jallatec.xiaoka.music.service.AppAudioManager;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;

import com.m800.sdk.chat.IM800ChatMessage;

public class VoicePlayerHelper {

    /**
     * Assigned by callers, not in this class; each finish path stops it when set.
     */
    public AnimationDrawable animationDrawable;
    public ImageView playingView;
    private MediaPlayer mediaPlayer;
    public IM800ChatMessage.Direction direction;
    // Set once the player has finished preparing
    boolean prepared = false;

    public int bufferPercent = 0;

    private OnPlayFinishListener finishListener;

    private String currentUrl;

    /**
     * Holder-class idiom: the instance is created on the first getInstance call, and class
     * initialisation makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static VoicePlayerHelper INSTANCE = new VoicePlayerHelper();
    }

    private VoicePlayerHelper() {
    }

    public static VoicePlayerHelper getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    /**
     * The view and direction are stored before anything else so that stopAndResetView, used by the
     * error path, resets the icon of this clip.
     */
    public synchronized void play(final String playUrl, final ResultCallback<String> callback,
                                  final ImageView textView,
                                  final IM800ChatMessage.Direction direction) {
        this.direction = direction;
        this.playingView = textView;

        LogUtils.debug("PlayerHelperIM paly url="+playUrl);
        if (StringUtil.isEmpty(playUrl)) {
            LogUtils.error("playUrl 不能为空");
            if (callback != null) {
                // On an empty URL the callback receives that same empty or null value and the
                // player is left untouched, so a clip already playing keeps playing.
                callback.onResult(playUrl);
            }

            if (animationDrawable != null) {
                animationDrawable.stop();
            }

            if (direction != null && textView != null) {
                if (direction.equals(IM800ChatMessage.Direction.Outgoing)) {
                    textView.setBackgroundResource(R.mipmap.voice_right_three);
                } else {
                    textView.setBackgroundResource(R.mipmap.voice_left_three);
                }
            }

            if (finishListener != null) {
                finishListener.onFinished();
            }
            return;
        }

        try {
            // Cleared before the old player goes, so isPlaying reports false until the new clip is
            // prepared.
            prepared = false;
            currentUrl = playUrl;

            if (mediaPlayer != null) {
                // Errors from stopping the old player are ignored; the reference and the
                // chat-audio state are cleared regardless.
                try {
                    mediaPlayer.stop();

                    mediaPlayer.release();
                } catch (Exception e) {

                } finally {
                    mediaPlayer = null;
                    AppAudioManager.getInstance().clearMediaState(AppAudioManager.AudioType.CHAT_AUDIO);
                }
            }

            mediaPlayer = new MediaPlayer();

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer.setDataSource(currentUrl);
            bufferPercent = 0;
            // Preparation runs in the background and the listeners below are attached after this
            // call; playback begins only in onPrepared.
            mediaPlayer.prepareAsync();

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    LogUtils.debug("IM MediaPlayer onPrepared");
                    prepared = true;
                    mp.start();
                    AppAudioManager.getInstance().setMusicMedia(AppAudioManager.AudioType.CHAT_AUDIO,mediaPlayer);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (callback != null) {
                        // Reports the field currentUrl as it stands at completion, which is this
                        // player's URL unless play has been called again since.
                        callback.onResult(currentUrl);
                    }

                    if (animationDrawable != null) {
                        animationDrawable.stop();
                    }

                    if (direction != null && textView != null) {
                        if (direction.equals(IM800ChatMessage.Direction.Outgoing)) {
                            textView.setBackgroundResource(R.mipmap.voice_right_three);
                        } else {
                            textView.setBackgroundResource(R.mipmap.voice_left_three);
                        }
                    }
                    if (finishListener != null) {
                        finishListener.onFinished();
                    }
                }
            });
            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                    // Logs every update until a 100 has been stored; the value itself is always
                    // recorded.
                    if ( bufferPercent != 100 ) {
                        LogUtils.debug("PlayerHelperIM bufferPercent=" + percent);
                    }

                    bufferPercent = percent;
                }
            });
        } catch (Exception e) {
            // Setup failures are logged and then handled like a finished clip: the callback,
            // animation stop, icon reset and finish listener all fire.
            LogUtils.logError("IM播放器错误", e);
            stopAndResetView();
            if (callback != null) {
                callback.onResult(playUrl);
            }
            if (finishListener != null) {
                finishListener.onFinished();
            }
        }
    }

    /**
     * One listener slot shared by all clips; each call replaces the previous listener.
     */
    public void setOnPlayFinishListener(OnPlayFinishListener listener) {
        finishListener = listener;
    }

    /**
     * Does nothing when no player exists; an IllegalStateException from stop or release is logged,
     * and the reference and chat-audio state are cleared either way.
     */
    public void release() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
                mediaPlayer.release();
            } catch (IllegalStateException e) {
                LogUtils.logError("IM播放器停止异常", e);
            } finally {
                mediaPlayer = null;
                AppAudioManager.getInstance().clearMediaState(AppAudioManager.AudioType.CHAT_AUDIO);
            }
        }
    }

    /**
     * Tears down the player and sets the last playing view's voice_three icon by direction,
     * without calling the callback or the finish listener.
     */
    public void stopAndResetView() {
        release();
        if (animationDrawable != null) {
            animationDrawable.stop();
        }

        if (direction != null && playingView != null) {
            if (direction.equals(IM800ChatMessage.Direction.Outgoing)) {
                playingView.setBackgroundResource(R.mipmap.voice_right_three);
            } else {
                playingView.setBackgroundResource(R.mipmap.voice_left_three);
            }
        }
    }

    public Boolean isPlaying() {
        // False until onPrepared has run for the current player and after release; otherwise asks
        // the player itself.
        return prepared && mediaPlayer != null ? mediaPlayer.isPlaying() : false;
    }

    public interface OnPlayFinishListener {
        void onFinished();
    }
}
