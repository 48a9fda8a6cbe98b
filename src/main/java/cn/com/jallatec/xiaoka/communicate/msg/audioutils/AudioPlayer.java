package cn.com.jallatec.xiaoka.communicate.msg.audioutils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.util.SparseArray;

import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.base.BaseAsyncTask;
import cn.com.jallatec.xiaoka.util.LogUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Keeps one player per audio stream type. Starting a new audio on a player first stops the one it
 * is playing. Stopping a player never touches players of other stream types.
 */
public class AudioPlayer {
    // static members

    // 按音频流类型缓存的播放器实例
    private static final SparseArray<WeakReference<AudioPlayer>> INSTANCE_MAP = new SparseArray<>();

    /**
     * 获取默认类型的AudioPlayer实例：<br>
     * 使用媒体音量类型（STREAM_MUSIC）播放。
     */
    public static AudioPlayer getInstance() {
        return getInstance(AudioManager.STREAM_MUSIC);
    }

    /**
     * 获取指定音频流类型的AudioPlayer实例<br>
     * 对于不同音频流类型的AudioPlayer实例，停止一个，不会停止另一个。
     */
    public static AudioPlayer getInstance(int streamType) {
        WeakReference<AudioPlayer> ref = INSTANCE_MAP.get(streamType);
        AudioPlayer strongRef;
        // Only a weak reference is cached. If no caller holds the player and it is collected, a
        // fresh one is built here, and that fresh player has lost its remembered volume (-1
        // again).
        if (ref == null || ((strongRef = ref.get()) == null)) {
            strongRef = new AudioPlayer(streamType);
            ref = new WeakReference<>(strongRef);
            INSTANCE_MAP.put(streamType, ref);
        }

        return strongRef;
    }

    // member fields

    /**
     * 计时器刷新播放器进度的时间（毫秒）
     */
    private int mAudioPlayerTimerRefreshPeriodMs = 80;

    /**
     * 当前正在播放的音频 id。为 null 时表示没有播放音频
     */
    private String mAudioPlayingLink = null;

    /**
     * A MediaPlayer instance to play an audio.
     */
    private MediaPlayer mMediaPlayer = null;

    /**
     * A listener of an object to track the status of the player.
     */
    private AudioPlayerEventListener mPlayerListener = null;

    /**
     * 一个线程以定时读取语音播放进度并回调给用户
     */
    private TimerAsyncTask mTimerAsyncTask = null;

    /**
     * The audio player stream type.
     */
    private final int mPlayerStreamType;

    /**
     * The last player volume used in {@link #play(String, String, AudioPlayerEventListener, float)}; -1 if not yet set.
     */
    private int mThisPlayerVolume = -1;

    /**
     * 是否正在准备播放一个音频
     */
    private boolean mIsGoingToPlayAnAudio = false;

    /**
     * 用于在播放期间唤醒手机的WakeLock
     */
    private PowerManager.WakeLock mWakeLock = null;

    /**
     * 播放前该音频流的音量，-1 表示播放时未调节音量
     */
    private int mOriginalVolume = -1;

    /**
     * 用于音频焦点和音量控制的 AudioManager
     */
    private AudioManager mAudioManager;

    /**
     * 音频焦点变化监听（目前不做处理）
     */
    private final AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
        }
    };

    /** Constructor. */
    private AudioPlayer(int streamType) {
        mPlayerStreamType = streamType;
    }

    // public methods

    /**
     * 以音频路径作为 id、不带监听器、不调节音量（-1.0f）播放一个音频。
     * 
     * @param audioLink
     * @return true if the player starts to play the audio, otherwise false.
     */
    public boolean play(String audioLink) {
        return this.play(audioLink, audioLink, null);
    }

    /**
     * 以 -1.0f（不调节音量）设置一个 audio id 播放一个音频<br>
     * {@link #setAudioPlayerEventListener(AudioPlayerEventListener)}
     * 
     * @param audioLink : 播放器播放的 audio 文件的本地路径
     * @param id : playing audio with a specified id
     * @param listener : 回调
     * @return true if the player starts to play an audio, if not, return false.
     */
    public boolean play(String audioLink, String id, AudioPlayerEventListener listener) {
        return this.play(audioLink, id, listener, -1.0f);
    }

    /** Plays an audio at the given volume factor, using the current listener. */
    public boolean play(String audioLink, String id, float volume) {
        return this.play(audioLink, id, mPlayerListener, volume);
    }

    /** Plays an audio using MediaPlayer. If it's already playing, stops and plays new one. */
    @SuppressLint("NewApi")
    public synchronized boolean play(String audioLink, String id, AudioPlayerEventListener listener, float volume) {
        if (audioLink == null) {
            return false;
        }

        // Stops the player if it is playing.
        stop();

        // If the file cannot be opened, the stream stays null and the path string itself is passed
        // to setDataSource below.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(audioLink);
        } catch (FileNotFoundException e1) {
        }

        boolean returnValue = true;
        // Makes isPlaying() report true during the blocking prepare(), before the MediaPlayer has
        // started.
        mIsGoingToPlayAnAudio = true;
        // The listener is replaced only after stop(), so onAudioStop for the replaced audio goes
        // to the previous listener.
        mPlayerListener = listener;
        try {
            // This id, not the path, is what isPlayingAudio compares against. resetMediaPlayer
            // clears it.
            mAudioPlayingLink = id;
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setVolume(1.0f, 1.0f);
            if (fis != null) {
                // 能打开文件时，用文件描述符设置数据源
                mMediaPlayer.setDataSource(fis.getFD());
            } else {
                mMediaPlayer.setDataSource(audioLink);
            }
            mMediaPlayer.setLooping(false);
            mMediaPlayer.setScreenOnWhilePlaying(true);

            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Natural completion goes through the same cleanup as stop(): onAudioStop,
                    // volume restore, focus and WakeLock release.
                    resetMediaPlayer();
                }
            });
            mMediaPlayer.setAudioStreamType(mPlayerStreamType);
            mMediaPlayer.prepare();

            if (mAudioManager == null) {
                mAudioManager = (AudioManager) BaseApplication.getInstance().getApplicationContext()
                        .getSystemService(Context.AUDIO_SERVICE);
            }

            // 获取Audio Focus
            mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, mPlayerStreamType,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            // 只在volume >= 0 时才调节当前AudioPlayer 音量，否则不调节
            if (volume >= 0) {
                // 记住当前播放器原来的音量设置
                mOriginalVolume = mAudioManager.getStreamVolume(mPlayerStreamType);
                final int MAX_VOLUME = mAudioManager.getStreamMaxVolume(mPlayerStreamType);

                // The factor is applied only while no volume is remembered, e.g. max 15 and factor
                // 0.5 give (int) 7.5 = 7. Later calls reuse the stream volume saved at the last
                // stop, so a different factor is ignored.
                if (mThisPlayerVolume < 0) {
                    // 以给定volume因子去计算得到应该 AudioManager 中设定的音量大小
                    mThisPlayerVolume = (int) (MAX_VOLUME * volume);
                }

                // 用新设定的音量播放
                mAudioManager.setStreamVolume(mPlayerStreamType, mThisPlayerVolume, 0);
            } else {
                // -1 tells resetMediaPlayer not to touch the stream volume.
                mOriginalVolume = -1;
            }

            // 创建一个 WakeLock，播放期间保持屏幕唤醒
            if (mWakeLock == null) {
                PowerManager powerManager = (PowerManager) BaseApplication.getInstance().getApplicationContext()
                        .getSystemService(Context.POWER_SERVICE);
                mWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "");
            }
            // resetMediaPlayer nulls the lock, so each play gets a new lock.
            mWakeLock.acquire();

            mMediaPlayer.start();

            // The period is read here, so setPlayerTimerRefreshRate only affects the next play.
            mTimerAsyncTask = new TimerAsyncTask(mAudioPlayerTimerRefreshPeriodMs);
            // 启动定时线程，定期回调播放进度
            if (Build.VERSION.SDK_INT >= 11) {
                // honeycomb
                mTimerAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mTimerAsyncTask.execute();
            }

            if (mPlayerListener != null) {
                mPlayerListener.onAudioPlay();
            }

            returnValue = true;
        } catch (Exception e) {
            LogUtils.logException(e);
            // stop() does nothing unless the player is already playing. If the failure came before
            // start(), resetMediaPlayer is still needed to release the player, volume, focus and
            // WakeLock.
            if (!this.stop()) {
                resetMediaPlayer();
            }

            returnValue = false;
        } finally {
            mIsGoingToPlayAnAudio = false;
            // The stream is closed in every path, after setDataSource has been given its
            // descriptor.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }

        return returnValue;
    }

    /**
     *
     * @return true if the MediaPlayer is playing OR the player is going to play an audio.
     */
    public boolean isPlaying() {
        // Also true while a play call is still preparing.
        return mIsGoingToPlayAnAudio || (mMediaPlayer != null && mMediaPlayer.isPlaying());
    }

    /** 判断当前是否正在播放给定的音频 */
    public boolean isPlayingAudio(String audioLink) {
        return mAudioPlayingLink != null && mAudioPlayingLink.equals(audioLink);
    }

    /**
     * Stops playing an audio.
     * 
     * @return 如果MediaPlayer没有在播放，则返回false
     */
    public boolean stop() {
        // A player that exists but is not playing is left alone, and false is returned.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mMediaPlayer.stop();
            resetMediaPlayer();

            return true;
        }

        return false;
    }

    /**
     * Stops the timer, releases the MediaPlayer, restores the stream volume, abandons the audio focus and releases
     * the WakeLock.
     */
    private void resetMediaPlayer() {
        synchronized (this) {
            if (mTimerAsyncTask != null) {
                // cancel(true) interrupts the timer's sleep, which ends its loop.
                mTimerAsyncTask.cancel(true);
            }

            // The listener hears onAudioStop before the player is released.
            if (mPlayerListener != null) {
                mPlayerListener.onAudioStop();
            }

            if (mMediaPlayer != null) {
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }

            mAudioPlayingLink = null;
            if (mAudioManager != null) {
                // The stream volume is read before restoring it, so a change the user made during
                // playback is reused by the next play.
                if (mOriginalVolume >= 0) {
                    // 记住播放期间该音频流的音量，下次播放时沿用
                    mThisPlayerVolume = mAudioManager.getStreamVolume(mPlayerStreamType);

                    // 将音量恢复至AudioPlayer 音量调节之前
                    mAudioManager.setStreamVolume(mPlayerStreamType, mOriginalVolume, 0);
                    mOriginalVolume = -1;
                }

                mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
            }

            if (mWakeLock != null) {
                mWakeLock.acquire(15 * 1000); // 15秒后释放 mWakeLock；
                mWakeLock.release();
                mWakeLock = null;
            }

            synchronized (this) {
                notifyAll();
            }
        }

    }

    /** Sets an audio player listener to listen event of audio player. */
    public void setAudioPlayerEventListener(AudioPlayerEventListener listener) {
        mPlayerListener = listener;
    }

    /**
     * Gets the current position of MediaPlayer.
     * 
     * @return time(millisecond)
     */
    public synchronized int getPlayerPosition() {
        // Returns 0 once the player is released, so a late timer tick reports 0 seconds.
        return (mMediaPlayer != null) ? mMediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Set the period of refreshing the display time.
     * 
     * @param millisecond time of a period.
     */
    public void setPlayerTimerRefreshRate(int millisecond) {
        // Zero and negative periods are ignored.
        if (millisecond > 0) {
            mAudioPlayerTimerRefreshPeriodMs = millisecond;
        }
    }

    // inner classes

    /**
     * 该计时线程循环读取语音播放进度，并回调给调用自身的对象
     */
    private class TimerAsyncTask extends BaseAsyncTask<Void, Double, Void> {
        /** 线程每次间隔时间（毫秒） */
        private final int mPeriod;

        public TimerAsyncTask(int period) {
            mPeriod = period;
        }

        protected Void doInBackground(Void... params) {
            try {
                while (true) {
                    Thread.sleep(mPeriod);
                    // Position is reported in seconds, e.g. 2500 ms gives 2.5.
                    publishProgress(AudioPlayer.this.getPlayerPosition() / 1000.0);
                }
            } catch (InterruptedException e) {
            }

            return null;
        }

        protected void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);

            // Reads the field at each tick, so a listener set during playback starts receiving
            // progress at once.
            if (mPlayerListener != null && values != null && values.length > 0) {
                mPlayerListener.onAudioPlayedTime(values[0]);
            }
        }

        @Override
        protected void deliverResult(Void result) {
            super.onPostExecute(result);

            mTimerAsyncTask = null;
        }
    };

    /**
     * onAudioPlay fires after start(), onAudioStop from every cleanup, and onAudioPlayedTime with
     * the position in seconds.
     */
    public static interface AudioPlayerEventListener {
        public void onAudioPlay();

        public void onAudioStop();

        public void onAudioPlayedTime(double time);
    }
}
