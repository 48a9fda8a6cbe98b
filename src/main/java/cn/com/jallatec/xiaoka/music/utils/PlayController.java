/*
 * Turns user playback actions into state changes on the AudioPlayService instance that
 * PlayServiceHelper returns: play a given bean, next, previous, pause, resume, seek and stop. Most
 * actions build an Intent with an action string and extras and pass it to play(). Under a lock on
 * this singleton, play() sets the service's prepare position, play state and changed flags, then
 * calls startService so the service acts on the new state. If no service instance exists, most
 * actions only call startMusicService and return, without retrying the request. Next and previous
 * indexes come from the service's play mode and current position, and -1 means there is no track
 * to move to.
 */
package cn.com.jallatec.xiaoka.music.utils;

import android.content.Context;
import android.content.Intent;

import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.callback.CallbackRegistry;
import cn.com.jallatec.xiaoka.music.cache.AudioCacheImpl;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.playback.PlayServiceHelper;
import cn.com.jallatec.xiaoka.music.service.AudioPlayService;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.StringUtil;

import java.util.Random;

/**
 * 播放控制
 *
 */
public class PlayController {
    /**
     * Private, so the only instance is the one held by SingletonHolder.
     */
    private PlayController() {
    }

    /**
     * The holder class is initialised on the first call, so the JVM creates the instance lazily
     * and exactly once without explicit locking.
     */
    public static PlayController getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static PlayController instance = new PlayController();
    }

    /**
     * Adds audioBean to the service's play list and plays it as an ACTION_PLAY_BUTTON request with
     * openPlayDetail set. It needs a non-null bean with a non-empty aid and a running service;
     * otherwise it logs and returns without starting the service.
     */
    public void startPlay(AudioBean audioBean, PlayerConstant.PlayType playType) {
        LogUtils.debug("[startPlayAddBean] playType=" + playType + ", audioBean=" + audioBean);

        if (audioBean == null || StringUtil.isEmpty(audioBean.aid)) {
            LogUtils.error("AudioBean数据不合法" + "audioBean=" + audioBean);
            return;
        }

        AudioPlayService audioPlayService = PlayServiceHelper.getAudioPlayService();
        if (audioPlayService == null) {
            LogUtils.error("audioPlayService 为null");
            return;
        }

        String albumId = audioBean.albumId;
        LogUtils.debug("audioBean.aid=" + audioBean.aid + ", albumId=" + albumId);
        // Both checks run before the bean is added to the list; play() uses isSameAudio to choose
        // between restarting the audio and only resuming or toggling it.
        boolean isSameAudio = AudioPlayCheck.isPlaySameAudio(albumId, audioBean.aid);
        boolean isSameAlbum = AudioPlayCheck.isPlayingAlbum(albumId);

        // A null playType keeps the service's current type, except when that type is RADIO. In
        // that case the type stored in preferences under play_list_config/current_play_type is
        // used, falling back to DEFAULT's code.
        if (playType == null) {
            if (audioPlayService.getPlayType() == PlayerConstant.PlayType.RADIO) {
                int playTypeInt = SpHelper.getInt2(AppConfig.getInstance().getContext(),
                        "play_list_config", "current_play_type", PlayerConstant.PlayType.DEFAULT.getType());
                LogUtils.debug("playTypeInt=" + playTypeInt);
                playType = PlayerConstant.PlayType.getType(playTypeInt);
            } else {
                playType = audioPlayService.getPlayType();
            }
        }
        LogUtils.debug("playType=" + playType + ", isSameAlbum=" + isSameAlbum + ", isSameAudio=" + isSameAudio + ", positionPlaying=" + audioPlayService.getPlayPosition() + ", playType=" + audioPlayService.getPlayType());

        // The index returned here is applied by play() only when it lies inside the current list.
        int positionPlay = audioPlayService.addPlayList(audioBean, playType);

        Intent intentPlay = new Intent();
        intentPlay.setAction("cn.com.jallatec.xiaoka.music.service.audioplay.ACTION_PLAY_BUTTON");
        intentPlay.putExtra("positionPlay", positionPlay);
        intentPlay.putExtra("isSameAlbum", isSameAlbum);
        intentPlay.putExtra("isSameAudio", isSameAudio);
        intentPlay.putExtra("openPlayDetail", true);
        PlayController.getInstance().play(intentPlay);
    }

    /**
     * Applies the intent's action and extras to the service state. An empty action does nothing,
     * and a missing service only triggers a service start. The extras read are positionPlay
     * (default -1), isSameAlbum, isSameAudio and openPlayDetail (each boolean defaults to false).
     */
    public void play(Intent intent) {
        String action = intent.getAction();
        LogUtils.info("PlayController.play action=" + action);
        if (StringUtil.isEmpty(action)) {
            return;
        }

        AudioPlayService audioPlayService = PlayServiceHelper.getAudioPlayService();
        LogUtils.debug("audioPlayService=" + audioPlayService);
        if (audioPlayService == null) {
            startAudioPlayService();
            return;
        }

        LogUtils.info("currentState=" + audioPlayService.getPlayState()
                + ", pos=" + audioPlayService.getPlayPosition()
                + ", playlist.size=" + audioPlayService.getPlayListSize());

        boolean isOpenDetail = intent.getBooleanExtra("openPlayDetail", false);
        LogUtils.debug("isOpenDetail=" + isOpenDetail);

        boolean isSameAlbum = intent.getBooleanExtra("isSameAlbum", false);
        boolean isSameAudio = intent.getBooleanExtra("isSameAudio", false);
        LogUtils.debug("isSameAlbum=" + isSameAlbum + ", isSameAudio=" + isSameAudio);
        // A value of -1 when absent skips the position step below, so setPreparePosition is not
        // called.
        int position = intent.getIntExtra("positionPlay", -1);

        LogUtils.debug("1，this.position=" + audioPlayService.getPlayPosition() + ", 指定播放.position=" + position);

        // The lock is this singleton, which startPlaying, pausePlay, resumePlay and the seek
        // methods also use, so their read-then-set steps on the service do not interleave.
        synchronized (this) {
            CallbackRegistry.getInstance().notifyPlayStart();
            // Only an index inside the current list is applied. For example, with a list of size
            // 5, position 5 is ignored and position 2 is prepared. If the caller did not already
            // report the same audio, the bean at that index is checked again, so picking the item
            // that is already playing toggles it instead of restarting it.
            if (position >= 0 && position < audioPlayService.getPlayListSize()) {
                if (!isSameAudio) {
                    AudioBean audioBeanPrepared = audioPlayService.getPlayListCopy().get(position);
                    LogUtils.debug("audioBeanPrepared=" + audioBeanPrepared);
                    isSameAudio = AudioPlayCheck.isPlaySameAudio(audioBeanPrepared.albumId, audioBeanPrepared.aid);
                    LogUtils.debug("isSameAudio=" + isSameAudio);
                }
                audioPlayService.setPreparePosition(position);
            }

            // The numeric play states are passed through to the service unchanged. Any action not
            // listed here matches no case and sets no flags.
            switch (action) {
                // A different album restarts with state 1 and marks the audio changed. The same
                // album toggles through changePlayState. The state-changed flag is set in both
                // cases.
                case "cn.com.jallatec.xiaoka.music.service.audioplay.ACTION_PLAY_ALBUM":
                    if (!isSameAlbum) {
                        audioPlayService.setPlayState(1);
                        audioPlayService.setAudioChanged(true);
                    } else {
                        LogUtils.debug("AudioPlayService isSameAlbum");
                        audioPlayService.changePlayState();
                    }
                    audioPlayService.setStateChanged(true);
                    break;
                // A different audio restarts with state 1 and sets both flags. The same audio
                // opened from the detail view only starts it when it is not playing: state 4 if
                // the current state is 2, otherwise state 1, and nothing is set if it is already
                // playing. Any other request for the same audio toggles through changePlayState.
                case "cn.com.jallatec.xiaoka.music.service.audioplay.ACTION_PLAY_BUTTON":
                    if (!isSameAudio) {
                        audioPlayService.setPlayState(1);
                        audioPlayService.setAudioChanged(true);
                        audioPlayService.setStateChanged(true);
                    } else if (isOpenDetail) {
                        if (!audioPlayService.isPlaying()) {
                            if (audioPlayService.getPlayState() == 2) {
                                audioPlayService.setPlayState(4);
                                audioPlayService.setStateChanged(true);
                            } else {
                                audioPlayService.setPlayState(1);
                                audioPlayService.setStateChanged(true);
                            }
                        }
                    } else {
                        LogUtils.debug("AudioPlayService else");
                        audioPlayService.changePlayState();
                        audioPlayService.setStateChanged(true);
                    }
                    break;
                // Stop sets state 3 and marks both the state and the audio as changed.
                case "cn.com.jallatec.xiaoka.music.service.audioplay.ACTION_PLAY_STOP":
                    audioPlayService.setPlayState(3);
                    audioPlayService.setStateChanged(true);
                    audioPlayService.setAudioChanged(true);
                    break;
                // Next and previous share one path. The target index was prepared above, and state
                // 1 with the audio marked changed restarts playback there. If the index was out of
                // range, the flags are still set, but the prepare position is left as it was.
                case "cn.com.jallatec.xiaoka.music.service.audioplay.ACTION_PLAY_NEXT":
                case "cn.com.jallatec.xiaoka.music.service.audioplay.ACTION_PLAY_PREVIOUS":
                    audioPlayService.setPlayState(1);
                    audioPlayService.setAudioChanged(true);
                    audioPlayService.setStateChanged(true);
            }

            LogUtils.debug("2，this.state=" + audioPlayService.getPlayState()
                    + ", isStateChange=" + audioPlayService.isStateChanged()
                    + ", this.pos=" + audioPlayService.getPlayPosition()
                    + ", prepare.pos=" + audioPlayService.getPreparePosition());
        }
        // The startService call is how the service learns of the new state. It runs outside the
        // lock, only when the changed flag is set, and is skipped when the app context is null.
        if (audioPlayService.isStateChanged()) {
            Context context = AppConfig.getInstance().getContext();
            if (null != context) {
                Intent serviceIntent = new Intent(context, AudioPlayService.class);
                context.startService(serviceIntent);
            }
        }
    }

    /**
     * An index of -1, which the position helpers return for no track or no service, stops here.
     * Any other value goes to play() as ACTION_PLAY_NEXT. play() ignores an out-of-range index but
     * still restarts with state 1.
     */
    public void playNext(int position) {
        LogUtils.debug("[playNext] position=" + position);
        if (position == -1) {
            LogUtils.debug("[PlayController.playNext] 没有下一首了");
            return;
        }
        Intent intentNext = new Intent("cn.com.jallatec.xiaoka.music.service.audioplay.ACTION_PLAY_NEXT");
        intentNext.putExtra("positionPlay", position);
        PlayController.getInstance().play(intentNext);
    }

    /**
     * Sets state 1 and notifies play-start callbacks only when the service reports it is not
     * playing; otherwise the call changes nothing.
     */
    public void startPlaying() {
        LogUtils.debug("[play]");
        AudioPlayService audioPlayService = PlayServiceHelper.getAudioPlayService();
        LogUtils.info("暂停播放[pausePlay] audioPlayService=" + audioPlayService);
        if (audioPlayService != null) {
            synchronized (this) {
                if (!audioPlayService.isPlaying()) {
                    LogUtils.debug("开始播放");
                    CallbackRegistry.getInstance().notifyPlayStart();
                    audioPlayService.setPlayState(1);
                    audioPlayService.setStateChanged(true);
                    Context context = AppConfig.getInstance().getContext();
                    Intent serviceIntent = new Intent(context, AudioPlayService.class);
                    context.startService(serviceIntent);
                }
            }
        } else {
            startAudioPlayService();
        }
    }

    /**
     * Both track-skip methods go through playNext and send ACTION_PLAY_NEXT. play() handles that
     * action the same way as ACTION_PLAY_PREVIOUS, so only the computed index differs.
     */
    public void playNextTrack() {
        playNext(getNextPosition());
    }

    public void playPrevious() {
        playNext(getPrevPosition());
    }

    /**
     * Sets state 2 only while the service is playing, so pausing while paused or stopped leaves
     * the state alone and does not call startService.
     */
    public void pausePlay() {
        AudioPlayService audioPlayService = PlayServiceHelper.getAudioPlayService();
        LogUtils.info("暂停播放[pausePlay] audioPlayService=" + audioPlayService);
        if (audioPlayService != null) {
            synchronized (this) {
                if (audioPlayService.isPlaying()) {
                    LogUtils.debug("播放中——》暂停");
                    audioPlayService.setPlayState(2);
                    audioPlayService.setStateChanged(true);
                    Context context = AppConfig.getInstance().getContext();
                    Intent serviceIntent = new Intent(context, AudioPlayService.class);
                    context.startService(serviceIntent);
                }
            }
        } else {
            startAudioPlayService();
        }
    }

    /**
     * Sets state 4 only when isPaused() is true, and notifies play-start callbacks before changing
     * the state.
     */
    public void resumePlay() {
        AudioPlayService audioPlayService = PlayServiceHelper.getAudioPlayService();
        LogUtils.info("继续播放[pausePlay] audioPlayService=" + audioPlayService);
        if (audioPlayService != null) {
            LogUtils.debug("currentPlayState=" + audioPlayService.getPlayState()
                    + ", pos=" + audioPlayService.getPlayPosition()
                    + ", playlist.size=" + audioPlayService.getPlayListSize());
            synchronized (this) {
                if (audioPlayService.isPaused()) {
                    CallbackRegistry.getInstance().notifyPlayStart();
                    LogUtils.debug("暂停中——》继续播放");
                    audioPlayService.setPlayState(4);
                    audioPlayService.setStateChanged(true);
                    Context context = AppConfig.getInstance().getContext();
                    Intent serviceIntent = new Intent(context, AudioPlayService.class);
                    context.startService(serviceIntent);
                }
            }
        } else {
            startAudioPlayService();
        }
    }

    /**
     * Sends ACTION_PLAY_BUTTON with isSameAudio true and no position or openPlayDetail extra.
     * play() therefore skips the position step and takes the changePlayState branch, which toggles
     * the current audio.
     */
    public void togglePlayPause() {
        LogUtils.info("[playPauseContinue]");
        Intent intentToggle = new Intent("cn.com.jallatec.xiaoka.music.service.audioplay.ACTION_PLAY_BUTTON");
        intentToggle.putExtra("isSameAudio", true);
        PlayController.getInstance().play(intentToggle);
    }

    /**
     * Seeks forward by the given seconds, or by 5 s when the value is zero or negative. It does
     * nothing when there is no current audio.
     */
    public void fastForward(int seconds) {
        AudioPlayService audioPlayService = PlayServiceHelper.getAudioPlayService();
        LogUtils.info("[PlayController.fastMove2End] seconds=" + seconds + ", audioPlayService=" + audioPlayService);
        int stepMillis = (seconds <= 0) ? 5000 : (seconds * 1000);
        if (audioPlayService != null) {
            if (audioPlayService.getCurrentAudio() != null) {
                //当前播放的audioBean
                int totalTime = audioPlayService.getDuration();
                int currentTime = audioPlayService.getCurrentPlayTime();
                LogUtils.debug("音频总长度 " + totalTime + " 音频当前长度 " + currentTime + " 快进长度 " + stepMillis);
                currentTime += stepMillis;
                LogUtils.debug("音频快进之后当前长度 " + currentTime);
                // The target is clamped only when the duration is known (above 0). For example,
                // duration 60000, current 58000 and step 5000 give 63000, which is clamped to
                // 59000. If the duration is 1000 ms or less, the step value itself is used as the
                // target.
                if ((totalTime > 0) && (currentTime >= totalTime))
                    currentTime = (totalTime - 1000 > 0) ? (totalTime - 1000) : stepMillis;
                LogUtils.debug("currentTime=" + currentTime + ", totalTime=" + totalTime);
                synchronized (this) {
                    LogUtils.debug("音频 从指定位置开始播放");
                    audioPlayService.seekTo(currentTime);
                }
            }
        } else {
            startAudioPlayService();
        }

    }

    /**
     * Seeks back by the given seconds (5 s when zero or negative) and clamps at 0. For example,
     * current 3000 and step 5000 give 0. The duration is read only for the log line.
     */
    public void rewind(int seconds) {
        AudioPlayService audioPlayService = PlayServiceHelper.getAudioPlayService();
        LogUtils.info("[PlayController.fastMove2Start] seconds=" + seconds + ", audioPlayService=" + audioPlayService);
        if (audioPlayService != null) {
            int stepMillis = (seconds <= 0) ? 5000 : seconds * 1000;
            if (audioPlayService.getCurrentAudio() != null) {
                int totalTime = audioPlayService.getDuration();
                int currentTime = audioPlayService.getCurrentPlayTime() - stepMillis;
                if (currentTime < 0)
                    currentTime = 0;
                LogUtils.debug("currentTime=" + currentTime + ", totalTime=" + totalTime);
                synchronized (this) {
                    audioPlayService.seekTo(currentTime);
                }
            }
        } else {
            startAudioPlayService();
        }
    }

    /**
     * Routes ACTION_PLAY_STOP through play(). Unlike most controls here, it does nothing when no
     * service exists instead of starting one.
     */
    public void stopPlay() {
        AudioPlayService audioPlayService = PlayServiceHelper.getAudioPlayService();
        LogUtils.info("[PlayController.stopPlay] audioPlayService=" + audioPlayService);
        if (audioPlayService != null) {
            LogUtils.debug("[PlayController#stopPlay] playType=" + audioPlayService.getPlayType());
            Intent intentStop = new Intent();
            intentStop.setAction("cn.com.jallatec.xiaoka.music.service.audioplay.ACTION_PLAY_STOP");
            PlayController.getInstance().play(intentStop);
        }
    }

    /**
     * Stops first, then replaces the list with null under the DEFAULT type and clears the current
     * audio. The stop only reaches the service through startService, so the service may handle it
     * after the list has already been cleared.
     */
    public void stopPlayAndClearPlayList() {
        AudioPlayService audioPlayService = PlayServiceHelper.getAudioPlayService();
        LogUtils.info("[PlayController.stopPlayAndClearPlayList] audioPlayService=" + audioPlayService);
        if (audioPlayService != null) {
            LogUtils.debug("[PlayController#stopPlayAndClearPlayList] playType=" + audioPlayService.getPlayType());
            Intent intentStop = new Intent();
            intentStop.setAction("cn.com.jallatec.xiaoka.music.service.audioplay.ACTION_PLAY_STOP");
            PlayController.getInstance().play(intentStop);
            LogUtils.debug("停止播放，清空播放列表，position归位");
            audioPlayService.replacePlayList(null, PlayerConstant.PlayType.DEFAULT);
            audioPlayService.clearCurrentAudio();
        }
    }

    /**
     * Returns -1 without a service. Otherwise the current play type is passed on; it only matters
     * for the RECOMMEND case of list-loop mode.
     */
    public int getNextPosition() {
        AudioPlayService audioPlayService = PlayServiceHelper.getAudioPlayService();
        LogUtils.info("[PlayController.getNextPosition] audioPlayService=" + audioPlayService);
        if (audioPlayService != null) {
            return computeNextPosition(audioPlayService.getPlayType());
        }
        return -1;
    }

    /**
     * Returns -1 without a service; otherwise the index comes from the play mode and current
     * position.
     */
    public int getPrevPosition() {
        AudioPlayService audioPlayService = PlayServiceHelper.getAudioPlayService();
        LogUtils.info("[PlayController.getPrevPosition] audioPlayService=" + audioPlayService);
        if (audioPlayService != null) {
            return computePrevPosition(audioPlayService.getPlayType());
        }
        return -1;
    }

    /**
     * 根据播放模式切换到播放列表的下一首
     */
    private int computeNextPosition(PlayerConstant.PlayType playType) {
        //根据播放模式切换到播放列表的下一首
        int nextPosition = -1;
        AudioPlayService audioPlayService = PlayServiceHelper.getAudioPlayService();
        LogUtils.info("[PlayController.getNextPosition] audioPlayService=" + audioPlayService);
        if (audioPlayService != null) {
            // Mode 0 picks a random index other than the current one. Mode 2 steps forward and
            // returns -1 after the last item. Mode 3 wraps to 0, except for RECOMMEND lists. Any
            // other mode repeats the current index.
            int currentPosition = audioPlayService.getPlayPosition();
            LogUtils.debug("根据播放模式切换到播放列表的下一首");
            switch (audioPlayService.getPlayMode()) {
                case 0: //随机播放
                    nextPosition = currentPosition;
                    if (audioPlayService.getPlayListSize() == 1) {
                        nextPosition = currentPosition;
                    } else if (audioPlayService.getPlayListSize() > 1) {
                        // With more than one item, the loop draws again until the index differs
                        // from the current one; it can end because another index always exists.
                        // For example, size 3 and current 1 yield 0 or 2. With one item or an
                        // empty list, the current index is returned.
                        Random random = new Random();
                        do {
                            //获取随机数
                            nextPosition = random.nextInt(audioPlayService.getPlayListSize());
                            //与当前播放的下标进行对比
                        } while (nextPosition == currentPosition);
                    } else {
                        nextPosition = currentPosition;
                    }
                    break;
                case 2: //顺序播放
                    if (currentPosition == audioPlayService.getPlayListSize() - 1) {
                        LogUtils.debug("没有下一首了");
                        nextPosition = -1;
                    } else {
                        nextPosition = currentPosition + 1;
                    }
                    break;
                case 3: //列表循环
                    // At the end of the list, a RECOMMEND list is not wrapped: -1 is returned so
                    // playback does not jump back to the start. For example, size 10 and current 9
                    // give 0 for other types and -1 for RECOMMEND.
                    if (currentPosition == audioPlayService.getPlayListSize() - 1) {
                        //智能推荐播放列表特殊处理
                        if (playType == PlayerConstant.PlayType.RECOMMEND) {
                            if (audioPlayService.getPlayPosition() == audioPlayService.getPlayListSize() - 1) {
                                nextPosition = -1;
                                LogUtils.error("智能推荐，没有下一首了" +
                                        " isLoadingPlayList=" + audioPlayService.isLoadingPlayList() +
                                        ", isCacheing=" + AudioCacheImpl.getInstance().isCaching("audio_recommend"));
                            } else {
                                nextPosition = currentPosition;
                            }
                        } else {
                            nextPosition = 0;
                        }
                    } else {
                        nextPosition = currentPosition + 1;
                    }
                    break;
                default:
                    nextPosition = currentPosition;
                    break;
            }
            LogUtils.info("当前播放position=" + audioPlayService.getPlayPosition() + ", 下一曲position=" + nextPosition);
        }
        LogUtils.info("下一曲position=" + nextPosition);
        return nextPosition;
    }

    /**
     * 根据播放模式切换到播放列表的上一首
     */
    private int computePrevPosition(PlayerConstant.PlayType playType) {
        int prevPosition = -1;
        AudioPlayService audioPlayService = PlayServiceHelper.getAudioPlayService();
        LogUtils.info("[PlayController.getPrevPosition] audioPlayService=" + audioPlayService);
        if (audioPlayService != null) {
            int currentPosition = audioPlayService.getPlayPosition();
            //根据播放模式切换到播放列表的上一首
            LogUtils.debug("根据播放模式切换到播放列表的上一首");
            // Mirrors the next-track rules. Mode 0 picks a random other index, mode 2 returns -1
            // at index 0, mode 3 wraps from 0 to the last index (size 10 gives 9), and any other
            // mode repeats the current index.
            switch (audioPlayService.getPlayMode()) {
                case 0:
                    prevPosition = currentPosition;
                    if (audioPlayService.getPlayListSize() == 1) {
                        prevPosition = currentPosition;
                    } else if (audioPlayService.getPlayListSize() > 1) {
                        Random random = new Random();
                        do {
                            //获取随机数
                            prevPosition = random.nextInt(audioPlayService.getPlayListSize());
                            //与当前播放的下标进行对比
                        } while (prevPosition == currentPosition);
                    } else {
                        prevPosition = currentPosition;
                    }
                    break;
                case 2:
                    if (currentPosition == 0) {
                        LogUtils.debug("没有上一首了");
                        prevPosition = -1;
                    } else {
                        prevPosition = currentPosition - 1;
                    }
                    break;
                case 3:
                    if (currentPosition == 0) {
                        prevPosition = audioPlayService.getPlayListSize() - 1;
                    } else {
                        prevPosition = currentPosition - 1;
                    }
                    break;
                default:
                    prevPosition = currentPosition;
                    break;
            }
        }
        LogUtils.info("当前播放position=" + audioPlayService.getPlayPosition() + ", 上一曲position=" + prevPosition);
        LogUtils.info("上一曲position=" + prevPosition);
        return prevPosition;
    }

    /**
     * Starting the service is handed to the user-info object from AppConfig. Callers return right
     * after this call.
     */
    private static void startAudioPlayService() {
        LogUtils.debug("PlayController.startAudioPlayService start");
        AppConfig.getInstance().getUserInfo().startMusicService();
        LogUtils.debug("PlayController.startAudioPlayService end");
    }
}
