/*
 * Plays queued announcements one at a time on a background thread, either as speech through
 * IflytekManager or as an audio file through a shared MediaPlayer. Callers add items with enqueue,
 * and the loop wakes every 300 ms. It starts the head item only when nothing is speaking, playing
 * or listening and cancelled is false. The head stays in the static queue while it plays. The TTS
 * callback, the completion or error listener, or the prepare failure path removes it, reports a
 * status to the item's callback and resumes the app audio paused before it started. The speaking
 * flag mirrors current playback for other code.
 */
package cn.com.jallatec.xiaoka.iflytek;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.IBinder;

import cn.com.jallatec.xiaoka.iflytek.bean.TextTts;
import cn.com.jallatec.xiaoka.music.service.AppAudioManager;
import cn.com.jallatec.xiaoka.util.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 讯飞语音提示服务
 *
 */
public class BroadcastService extends Service {

    /**
     * Keeps the polling loop alive; onDestroy clears it so the thread leaves the loop after its
     * current pass.
     */
    private boolean running = true;

    /**
     * 等待播放队列
     */
    private static List<TextTts> queue = Collections.synchronizedList(new ArrayList<TextTts>());

    /**
     * Set by cancel; while it is true the polling loop starts no new item.
     */
    public static boolean cancelled = false;

    /**
     * 当前是否语音播放中
     */
    public static boolean speaking;

    /**
     * One player is reused for every audio item and is reset before each new data source;
     * onDestroy releases it.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * Token returned by pauseAppAllAudio for the current item and handed back to resumeAppAllAudio
     * when that item ends; each started item overwrites it.
     */
    private int audioFocusId;

    /**
     * Binding is not supported, so the service works only as a started service.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The polling runs on its own thread so the sleeps and the synchronous prepare below stay
        // off the main thread that runs onCreate.
        new Thread() {
            @Override
            public void run() {
                super.run();
                while (running) {
                    try {
                        // Starts nothing while TTS is speaking, the player is playing, either kind
                        // of listening is active, or cancel has been called, so items from this
                        // queue do not start over speech, playback or recognition.
                        if (!IflytekManager.getInstance().isSpeaking()
                                && !mediaPlayer.isPlaying()
                                && !IflytekManager.getInstance().isAudioListening()
                                && !IflytekManager.getInstance().isGrammarListening()
                                && !cancelled) {
                            // The head is read but not removed here; it is removed only when its
                            // playback ends or fails, which keeps queue order.
                            if (queue != null && queue.size() > 0) {
                                // App audio is paused before the content check, once for each item
                                // the loop picks up.
                                audioFocusId = AppAudioManager.getInstance().pauseAppAllAudio(BroadcastService.class.getCanonicalName());
                                final TextTts tts = queue.get(0);
                                if (!"".equals(tts.mContent)) {
                                    if (tts.mBrocdcastType == TextTts.BrocdcastType.TEXT) {
                                        // Reinitialises the TTS engine with the application
                                        // context if it has become unavailable, before speaking.
                                        if (IflytekManager.getInstance().isTtsUnavailable()) {
                                            IflytekManager.getInstance().init(getApplicationContext());
                                        }

                                        LogUtils.info("[轮询播报]文字播报:" + tts.mContent);
                                        // The callback removes the head, forwards the status
                                        // unchanged to the item's own callback, then resumes app
                                        // audio.
                                        BroadcastPhrases.speakWithCallback(tts.mContent, new IflytekManager.TtsCallback() {
                                            @Override
                                            public void onStatus(int status) {
                                                if (queue != null && queue.size() > 0) {
                                                    queue.remove(0);
                                                }

                                                if (tts.mTtsCallBack != null) {
                                                    tts.mTtsCallBack.onStatus(status);
                                                }

                                                AppAudioManager.getInstance().resumeAppAllAudio(audioFocusId);
                                            }
                                        });
                                    } else if (tts.mBrocdcastType == TextTts.BrocdcastType.AUDIO) {
                                        LogUtils.info("[轮询播报]audio播报:" + tts.mContent);
                                        // reset clears the previous item's source so setDataSource
                                        // can be called again on the shared player.
                                        mediaPlayer.reset();
                                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                                        try {
                                            // For AUDIO items mContent is a path or URI for the
                                            // player rather than text to speak.
                                            mediaPlayer.setDataSource(tts.mContent);
                                            // prepare is synchronous and blocks this polling
                                            // thread until the source is ready or fails.
                                            mediaPlayer.prepare();
                                        } catch (Exception e) {
                                            // A bad source or failed prepare drops the item, sends
                                            // status 4 to its callback and resumes paused audio,
                                            // so the queue moves on.
                                            LogUtils.logError("播放队列异常", e);
                                            mediaPlayer.reset();
                                            if (queue.size() > 0) {
                                                queue.remove(0);
                                            }
                                            if (tts.mTtsCallBack != null) {
                                                tts.mTtsCallBack.onStatus(4);
                                            }
                                            AppAudioManager.getInstance().resumeAppAllAudio(audioFocusId);
                                        }
                                        mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mp) {
                                                mediaPlayer.start();
                                            }
                                        });

                                        // On completion, status 1 goes to the item's callback
                                        // before the head is removed; stop leaves the player ready
                                        // for the next reset.
                                        mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                                            @Override
                                            public void onCompletion(MediaPlayer mp) {
                                                if (tts.mTtsCallBack != null) {
                                                    tts.mTtsCallBack.onStatus(1);
                                                }

                                                if (queue != null && queue.size() > 0) {
                                                    queue.remove(0);
                                                }

                                                LogUtils.info("[轮询播报]audio播报完成");
                                                mediaPlayer.stop();

                                                AppAudioManager.getInstance().resumeAppAllAudio(audioFocusId);
                                            }
                                        });
                                        // Errors drop the head, report status 4 and resume audio;
                                        // returning true marks the error handled, so MediaPlayer
                                        // does not also call the completion listener.
                                        mediaPlayer.setOnErrorListener(new OnErrorListener() {
                                            @Override
                                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                                if (queue != null && queue.size() > 0) {
                                                    queue.remove(0);
                                                }

                                                if (tts.mTtsCallBack != null) {
                                                    tts.mTtsCallBack.onStatus(4);
                                                }

                                                LogUtils.info("[轮询播报]audio播报失败:" + what);
                                                mediaPlayer.stop();

                                                AppAudioManager.getInstance().resumeAppAllAudio(audioFocusId);
                                                return true;
                                            }
                                        });
                                    }
                                } else {
                                    // Empty content: the head is removed with no callback and no
                                    // playback.
                                    queue.remove(0);
                                }
                            }
                        }

                        // Recomputed on every pass, including idle and cancelled passes, so it
                        // follows TTS speech and player playback within about one 300 ms interval.
                        speaking = IflytekManager.getInstance().isSpeaking() || mediaPlayer.isPlaying();
                        sleep(300);
                    } catch (Exception e) {
                        // Any exception in a pass is logged and the loop carries on with the next
                        // pass.
                        LogUtils.logError("播放队列异常", e);
                    }
                }
            }
        }.start();

    }

    /**
     * Appends to the end of the synchronized list; the item waits until the loop finds everything
     * idle.
     */
    public static void enqueue(TextTts tts) {
        queue.add(tts);
    }

    /**
     * Stops current speech, drops the head item and blocks new starts; the dropped item's callback
     * is not called here.
     */
    public static void cancel() {
        cancelled = true;
        IflytekManager.getInstance().stopTts();
        if (queue != null && queue.size() > 0) {
            queue.remove(0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing running lets the thread leave its loop after the current pass.
        running = false;
        mediaPlayer.release();
    }
}
