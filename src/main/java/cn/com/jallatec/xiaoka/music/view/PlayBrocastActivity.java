/*
 * Drives the radio-style playback screen, showing the current audio's title, artist and cover with
 * a progress bar and a pause overlay, and passes taps and voice orders to the playback layer.
 * onCreate finds the views, then initData builds three sound pools, click listeners, a main-thread
 * handler and four service listeners. onResume syncs the view from AudioPlayService and registers
 * those listeners plus a map of voice-order handlers with IflytekOrderHandler; onPause removes
 * both registrations. Taps, voice orders and play-list updates all end in playNext,
 * updateCurrentAudio or onPlayStateChange, which share the isPaused and isAutoNext flags.
 */
package cn.com.jallatec.xiaoka.music.view;

import android.content.Intent;
import com.bumptech.glide.Glide;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.communicate.view.MLoginActivity;
import cn.com.jallatec.xiaoka.dialog.EggRecordDialog;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrder;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderActivity;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderHandler;
import cn.com.jallatec.xiaoka.iflytek.TextHandler;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.listener.PlayItemListener;
import cn.com.jallatec.xiaoka.music.listener.PlayListListener;
import cn.com.jallatec.xiaoka.music.listener.PlayListPageListener;
import cn.com.jallatec.xiaoka.music.listener.PlaybackTimeListener;
import cn.com.jallatec.xiaoka.music.playback.PlayServiceHelper;
import cn.com.jallatec.xiaoka.music.service.AudioPlayService;
import cn.com.jallatec.xiaoka.music.utils.ServerLocalDataUtil;
import cn.com.jallatec.xiaoka.music.utils.PlayController;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.LoginUtil;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.view.custom.CircleImageView;
import cn.com.jallatec.xiaoka.view.custom.MusicPlayerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayBrocastActivity extends BaseActivity {

    private boolean isReady = false;
    /**
     * Tracks whether the pause overlay should show. onPlayStateChange sets it from the reported
     * state, updateCurrentAudio clears it for a new audio, and togglePauseView flips it on taps.
     */
    private boolean isPaused = false;
    /**
     * Set when playNext finds no next position. The play-list listener then calls playNext again
     * on the next list update and clears the flag, and while it is set a repeated skip does not
     * show the loading toast again.
     */
    private boolean isAutoNext = false;
    /**
     * These four listeners are built once in initData. onResume adds them and onPause removes
     * them, so the fields must keep the same instances for removal to match.
     */
    private PlayListPageListener playStateListener;
    private PlayItemListener audioChangeListener;
    private PlayListListener playListListener;
    private PlaybackTimeListener progressListener;
    /**
     * 收藏按钮
     */
    private ImageView collectView;
    /**
     * 返回按钮
     */
    ImageView backView;
    TextView songText;
    TextView singerText;
    /**
     * 切歌按钮
     */
    private ImageView nextView;
    /**
     * 彩蛋按钮
     */
    private LinearLayout eggLayout;
    /**
     * 关闭按钮
     */
    private ImageView deleteView;
    /**
     * 专辑图片
     */
    private CircleImageView audioIcon;
    /**
     * 播放三角
     */
    private ImageView playTriangle;
    /**
     * 半透明图层
     */
    private CircleImageView layerImage;
    /**
     * 音频时长控件
     */
    private MusicPlayerView playerView;
    private View iconLayout;
    Handler handler;
    /**
     * Maps voice-order keys to TextHandler instances. It is refilled on every onResume, where put
     * replaces any handler already under the same key, and the map is then handed to
     * IflytekOrderHandler.
     */
    Map callbacks = new HashMap<>();

    /**
     * Each sound effect has its own pool and keeps the id returned by load, which play needs
     * later.
     */
    int qhSoundId;
    SoundPool qhSoundPool;
    int collSoundId;
    SoundPool collSoundPool;
    int finishSoundId;
    SoundPool finishSoundPool;

    /**
     * findViews must run before initData, because initData attaches listeners to the views and
     * onDestroy releases the pools that initData creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brocast);

        LogUtils.debug("PlayBrocastActivity---onCreate");
        setTopTitle(View.inflate(this, R.layout.music_title, null));
        setTitleBarNoBg();
        findViews();
        initData();
    }


    @Override
    protected void onDestroy() {
        // Frees the three pools created in initData. It runs before super.onDestroy.
        finishSoundPool.release();
        qhSoundPool.release();
        collSoundPool.release();
        super.onDestroy();
    }


    private void findViews() {
        backView = (ImageView) findViewById(R.id.img_back);
        songText = (TextView) findViewById(R.id.song);
        singerText = (TextView) findViewById(R.id.singer);
        nextView = (ImageView) findViewById(R.id.next);
        collectView = (ImageView) findViewById(R.id.img_coll);
        audioIcon = (CircleImageView) findViewById(R.id.img_audioIcon);
        playerView = (MusicPlayerView) findViewById(R.id.player_seekbar);
        eggLayout = (LinearLayout) findViewById(R.id.ll_brocast_egg);
        deleteView = (ImageView) findViewById(R.id.delete);
        layerImage = (CircleImageView) findViewById(R.id.tuceng);
        playTriangle = (ImageView) findViewById(R.id.img_playTriangle);
        iconLayout = (View) findViewById(R.id.icon_layout);
        // The views must be found before initData runs, because setListeners attaches
        // listeners to them.
        showSpeechInput();
    }

    /**
     * Each pool allows up to 10 simultaneous streams on the music stream. Each load uses priority
     * 1 and returns the id that later play calls use.
     */
    public void initData() {
        /**
         * 初始化音效
         */
        finishSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        finishSoundId = finishSoundPool.load(this, R.raw.finish, 1);
        qhSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        qhSoundId = qhSoundPool.load(this, R.raw.qh, 1);
        collSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        collSoundId = collSoundPool.load(this, R.raw.coll, 1);

        // This works only after findViews, since setListeners dereferences every clickable view.
        setListeners();

        // Handles only message 3, which OrderWaitHandler sends. A logged-in user with a current
        // audio gets the egg-record dialog for that audio; otherwise the login screen opens. The
        // egg-layout tap in ViewClickListener applies the same check.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 3) {
                    AudioPlayService audioPlayService = PlayServiceHelper.getAudioPlayService();
                    if (LoginUtil.checkLogin(PlayBrocastActivity.this) && audioPlayService != null &&
                            audioPlayService.getCurrentAudio() != null) {
                        EggRecordDialog dialog = new EggRecordDialog();
                        dialog.showEggDialog(PlayBrocastActivity.this, audioPlayService.getCurrentAudio());
                    } else {
                        Intent intent = new Intent(PlayBrocastActivity.this, MLoginActivity.class);
                        PlayBrocastActivity.this.startActivity(intent);
                    }
                }
            }
        };

        //播放状态变化监听
        playStateListener = new PlayListPageListener() {
            @Override
            public void onPlayListPageLoaded(int state, int containerID, List<AudioBean> data, int postion) {
                LogUtils.debug("智能电台 onStateChange state=" + state + ", postion = " + postion);
                onPlayStateChange(state);
            }
        };

        // When the service switches items, updateCurrentAudio redraws the text and cover only if
        // the aid differs from the one tagged on audioIcon.
        audioChangeListener = new PlayItemListener() {
            @Override
            public void onPlayItemChanged(AudioBean audioBean, int positionPlay) {
                LogUtils.debug("[PlayBrocastActivity] onAudioChange positionPlay=" + positionPlay);
                updateCurrentAudio(audioBean);
            }
        };

        playListListener = new PlayListListener() {
            @Override
            public void onPlayListUpdated(List<AudioBean> data) {
                AudioPlayService service = PlayServiceHelper.getAudioPlayService();
                if (service != null) {
                    LogUtils.debug("[PlayBrocastActivity.onPlayListChange]，新数据加载完毕" +
                            "positionPlay=" + service.getPlayPosition() + ", size=" +
                            service.getPlayListSize() + ", isAutoNext=" + isAutoNext);
                    // Retries a skip that found no next item; see playNext. Without the flag,
                    // list updates leave the current audio as it is.
                    if (isAutoNext) {
                        playNext();
                        isAutoNext = false;
                    }
                }
            }
        };

        // View updates are posted with runOnUiThread so they happen on the UI thread. The callback
        // is ignored once the activity is finishing or the player view is missing.
        progressListener = new PlaybackTimeListener() {
            @Override
            public void onPlaybackTimeChanged(final long totalDuration, final long currentPlayTime, final long currentPlayDuration, final int bufferProgress) {

                if (playerView != null && !isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // The long durations are cast to int for the view, so the max and
                            // progress follow the same units that the service reports.
                            playerView.setMax((int) totalDuration);
                            playerView.setProgress((int) currentPlayTime);
                            playerView.setBufferedProgress(bufferProgress);
                        }
                    });
                }
            }
        };

    }

    /**
     * Each clickable view gets its own ViewClickListener, which dispatches on the view id. The
     * delete button instead calls playNext directly, so it behaves as a skip.
     */
    private void setListeners() {
        collectView.setOnClickListener(new ViewClickListener());
        nextView.setOnClickListener(new ViewClickListener());
        backView.setOnClickListener(new ViewClickListener());
        eggLayout.setOnClickListener(new ViewClickListener());
        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playNext();
            }
        });

        iconLayout.setOnClickListener(new ViewClickListener());
    }

    /**
     * Null audio or an empty aid is ignored entirely. For any other audio, the play state is
     * always refreshed, but the text, cover and collect state are redrawn only when the aid
     * changes.
     */
    private void updateCurrentAudio(AudioBean audioBean) {
        if (audioBean != null && !StringUtil.isEmpty(audioBean.aid)) {
            String oldAid = null;
            try {
                // If the tag holds something other than a String, the cast fails and the exception
                // is logged. oldAid then stays null, which forces a redraw.
                oldAid = (String) audioIcon.getTag(R.id.tag_str);
            } catch (Exception e) {
                LogUtils.logException(e);
            }
            LogUtils.debug("updateCurrentViewPager oldAid=" + oldAid);
            // For example, an old tag "a1" and a new aid "a1" skip the redraw, while an old tag
            // "a1" and a new aid "a2", or no tag at all, redraw everything.
            if (!StringUtil.isNotEmpty(oldAid) || !oldAid.equals(audioBean.aid)) {
                LogUtils.debug("更新UI");
                //设置歌名，艺术家
                singerText.setText(audioBean.artist);
                songText.setText(audioBean.title);
                // The aid is stored on audioIcon under R.id.tag_str so that the next call can
                // detect the same audio.
                audioIcon.setTag(R.id.tag_str, audioBean.aid);

                //设置专辑图片
                Glide.with(getApplicationContext())
                        .load(audioBean.cover)
                        .placeholder(R.mipmap.default_cover)
                        .error(R.mipmap.default_cover)
                        .centerCrop()
                        .into(audioIcon);

                // A new audio starts as unpaused here. The onPlayStateChange call below then
                // corrects this from the service's actual state.
                isPaused = false;
                //刷新收藏状态
                LogUtils.debug("判断是否收藏。。。");
                updateCollectState(audioBean.aid, collectView);
            }

            //播放 暂停 状态
            if (PlayServiceHelper.getAudioPlayService() != null) {
                // This runs even when the aid did not change, so a resume or repeated item change
                // still brings the overlay in line with the service.
                onPlayStateChange(PlayServiceHelper.getAudioPlayService().getPlayState());
            }
        }
    }


    /**
     * Only states 1 and 4 hide the overlay; every other value shows it and sets isPaused.
     */
    public void onPlayStateChange(int state) {
        // 状态 1、4 视为正在播放
        if (state == 1 || state == 4) {
            LogUtils.debug("PlayBrocastActivity---播放---");
            isPaused = false;
            if (playTriangle != null) {
                //播放 隐藏半透明图层和三角
                playTriangle.setVisibility(View.INVISIBLE);
                layerImage.setVisibility(View.INVISIBLE);
            }
        } else {
            LogUtils.debug("PlayBrocastActivity---暂停---");

            isPaused = true;
            if (playTriangle != null) {
                //暂停 显示半透明图层和播放三角
                layerImage.setVisibility(View.VISIBLE);
                playTriangle.setVisibility(View.VISIBLE);
            }

            // Among the paused states, only 3 and 0 also reset the progress bar to zero. Other
            // states keep the last position.
            if (state == 3 || state == 0) {
                if (playerView != null) {
                    playerView.setProgress(0);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The progress bar is filled from the service before the listeners are added, so the
        // screen shows the current position without waiting for the first progress callback.
        AudioPlayService audioPlayService = PlayServiceHelper.getAudioPlayService();
        LogUtils.debug("PlayBrocastActivity.onResume audioPlayService=" + audioPlayService);
        if (audioPlayService != null) {
            LogUtils.debug("PlayBrocastActivity playCurrentDuration = " + PlayServiceHelper.getAudioPlayService().getCurrentPlayTime());
            if (playerView != null) {
                LogUtils.debug("PlayBrocastActivity player_seekbar != null");

                playerView.setMax(audioPlayService.getDuration());
                playerView.setProgress(audioPlayService.getCurrentPlayTime());
                playerView.setBufferedProgress(audioPlayService.getBufferProgress());
            } else {
                LogUtils.debug("PlayBrocastActivity player_seekbar == null");

            }

            // This syncs the title, cover and overlay with whatever the service is playing.
            // Changes made while the activity was paused produced no callbacks here.
            updateCurrentAudio(audioPlayService.getCurrentAudio());
            audioPlayService.addAudioChangeListener(audioChangeListener);
            audioPlayService.addPlayStateListener(playStateListener);
            audioPlayService.addPlayListListener(playListListener);
            audioPlayService.addProgressListener(progressListener);

        }
        //完成按钮
        callbacks.put(IflytekOrder.BACK_SEND, new FinishActivityHandler());
        callbacks.put(IflytekOrder.MUSIC_PLAYER_SCENES, new ResumePlaybackHandler());
        callbacks.put(IflytekOrder.MUSIC_NEXT_SCENES, new SkipNextHandler());
        callbacks.put(IflytekOrder.MUSIC_PAUSE_SCENES, new PausePlaybackHandler());
        callbacks.put(IflytekOrder.MUSIC_COLLECT_SCENES, new UncollectedSongHandler());
        callbacks.put(IflytekOrder.MUSIC_NOT_COLLECY_SCENES, new CollectedSongHandler());
        callbacks.put(IflytekOrder.DELETE_RADIO, new PlayNextHandler());
        callbacks.put(IflytekOrder.MUSIC_PUT_IN_EGGS_SCENES, new OrderWaitHandler());

        // The handlers are registered on every resume and cleared in onPause, so voice orders
        // reach this screen only while it is in the foreground.
        IflytekOrderHandler.getInstance().addReplyCallbacks(callbacks);
        LogUtils.debug("PlayBrocastActivity.onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears all reply callbacks held by IflytekOrderHandler, not just this screen's entries.
        IflytekOrderHandler.getInstance().clearReplyCallbacks();
        LogUtils.debug("PlayBrocastActivity---onPause");

        LogUtils.debug("onPause");
        // Each removal mirrors an add in onResume, so no progress or state callbacks touch the
        // views while the screen is paused.
        if (PlayServiceHelper.getAudioPlayService() != null) {
            PlayServiceHelper.getAudioPlayService().removeAudioChangeListener(audioChangeListener);
            PlayServiceHelper.getAudioPlayService().removePlayStateListener(playStateListener);
            PlayServiceHelper.getAudioPlayService().removePlayListListener(playListListener);
            PlayServiceHelper.getAudioPlayService().removeProgressListener(progressListener);
        }


    }

    public void playNext() {
        if (PlayServiceHelper.getAudioPlayService() != null) {
            // PlayController chooses the next position, and -1 means it has none yet.
            int prepare = PlayController.getInstance().getNextPosition();

            LogUtils.debug("[PlayBrocastActivity.playNext] this.pos=" + PlayServiceHelper.getAudioPlayService().getPlayPosition() +
                    ", prepare.pos=" + prepare);
            // With no next item, the skip is deferred. isAutoNext lets the play-list listener call
            // playNext again once new data arrives, and the toast appears only for the first
            // deferred skip.
            if (prepare == -1) {
                //没有下一首了,显示加载进度条
                LogUtils.debug("没有下一首了,显示加载进度条");
                if (!isAutoNext) {
                    showToast("正在加载数据，请稍后。。。");
                }
                isAutoNext = true;
            } else {
                // The progress and buffer bars are cleared before switching, so stale values from
                // the previous audio are not shown until new progress arrives.
                if (playerView != null) {
                    playerView.setProgress(0);
                    playerView.setBufferedProgress(0);
                }
                if (PlayServiceHelper.getAudioPlayService() != null && PlayServiceHelper.getAudioPlayService().getPlayList().get(prepare) != null) {
                    // The upcoming item is drawn before PlayController starts it, so the title and
                    // cover change immediately. The later item-change callback then sees the same
                    // aid and skips the redraw.
                    updateCurrentAudio(PlayServiceHelper.getAudioPlayService().getPlayList().get(prepare));
                }
                PlayController.getInstance().playNext(prepare);
            }

        }
    }


    /**
     * 处理点击暂停
     */
    private void togglePauseView() {

        // Flips the flag and the overlay locally without waiting for the service.
        // onPlayStateChange later sets them from the reported state. Switching to paused shows
        // only the triangle; layerImage keeps its current visibility.
        if (playTriangle != null) {
            if (isPaused) {
                isPaused = false;
                //当前是暂停，点击开始后，隐藏圆形灰色图层和播放三角
                LogUtils.debug("播放——》点击暂停，显示播放三角");
                layerImage.setVisibility(View.INVISIBLE);
                playTriangle.setVisibility(View.INVISIBLE);
            } else {
                isPaused = true;
                //当前是播放，点击暂停后，显示播放三角
                LogUtils.debug("播放——》点击暂停，显示播放三角");
                playTriangle.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * 向服务发送播放命令
     */
    private void sendPlayCommand(boolean isPlay) {
        // Acts only when isPlay is true, and every caller in this class passes true. It sends the
        // same play-button intent as a tap on icon_layout.
        if (isPlay) {
            LogUtils.debug("点击播放三角");
            togglePauseView();
            Intent intent = new Intent();
            intent.putExtra("isSameAudio", true);
            intent.setAction("cn.com.jallatec.xiaoka.music.service.audioplay.ACTION_PLAY_BUTTON");
            PlayController.getInstance().play(intent);
        }
    }


    /**
     * One instance is created per view. The switch on the view id decides the action, and unknown
     * ids do nothing.
     */
    class ViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            LogUtils.debug("click id=" + v.getId());
            switch (v.getId()) {
                case R.id.img_back:
                    finish();
                    break;
                case R.id.img_coll:
                    // The sound plays at full left and right volume, priority 0, no loop and
                    // normal rate. It plays before the audio check, so it sounds even when there
                    // is nothing to collect.
                    collSoundPool.play(collSoundId, 1, 1, 0, 0, 1);
                    if (PlayServiceHelper.getAudioPlayService() != null && PlayServiceHelper.getAudioPlayService().getCurrentAudio() != null) {
                        AudioBean audio = PlayServiceHelper.getAudioPlayService().getCurrentAudio();
                        if (audio != null && StringUtil.isNotEmpty(audio.aid)) {
                            toggleCollect(collectView, audio);
                        }
                    }
                    break;
                case R.id.next:
                    playNext();
                    break;
                // Tapping the cover area flips the overlay at once, then asks PlayController to
                // act on the play button for the same audio.
                case R.id.icon_layout:
                    LogUtils.debug("点击播放三角");
                    togglePauseView();
                    Intent intent = new Intent();
                    intent.setAction("cn.com.jallatec.xiaoka.music.service.audioplay.ACTION_PLAY_BUTTON");
                    intent.putExtra("isSameAudio", true);
                    PlayController.getInstance().play(intent);
                    break;
                case R.id.ll_brocast_egg:
                    // Without a login, a service or a current audio, the login screen opens
                    // instead of the egg dialog.
                    if (!LoginUtil.checkLogin(PlayBrocastActivity.this) || PlayServiceHelper.getAudioPlayService() == null
                            || PlayServiceHelper.getAudioPlayService().getCurrentAudio() == null) {
                        Intent loginIntent = new Intent(PlayBrocastActivity.this, MLoginActivity.class);
                        PlayBrocastActivity.this.startActivity(loginIntent);
                    } else {
                        EggRecordDialog dialog = new EggRecordDialog();
                        dialog.showEggDialog(PlayBrocastActivity.this, PlayServiceHelper.getAudioPlayService().getCurrentAudio());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 完成用户操作指令
     *
     */
    class FinishActivityHandler implements TextHandler {

        @Override
        public void handle(String str) {
            // This handles the voice order registered under BACK_SEND and closes the screen just
            // as the back button does.
            PlayBrocastActivity.this.finish();
        }
    }

    /**
     * 指令 暂停播放
     *
     */
    private class PausePlaybackHandler implements TextHandler {

        @Override
        public void handle(String str) {
            AudioPlayService service = PlayServiceHelper.getAudioPlayService();
            // Pause and resume send the same play-button intent. The isPlaying check picks the
            // direction, so pausing when already paused does nothing.
            if (service != null && service.isPlaying()) {
                sendPlayCommand(true);
            }
        }
    }

    /**
     * 指令 播放下一首
     *
     */
    private class SkipNextHandler implements TextHandler {

        @Override
        public void handle(String str) {
            playNext();
        }

    }

    /**
     * 恢复播放
     *
     */
    private class ResumePlaybackHandler implements TextHandler {

        @Override
        public void handle(String str) {
            AudioPlayService service = PlayServiceHelper.getAudioPlayService();
            // The command is sent only when the service exists and is not playing, so a resume
            // order while playing is ignored.
            if (service != null && !service.isPlaying()) {
                sendPlayCommand(true);
            }
        }

    }


    private class UncollectedSongHandler implements TextHandler {
        public UncollectedSongHandler() {
        }

        @Override
        public void handle(final String str) {
            // Registered for the collect order, this handler toggles only when the audio is not
            // yet collected, so the toggle adds it. The check runs on a worker thread, and
            // toggleCollect is posted to the UI thread because it changes collectView.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    AudioPlayService service = PlayServiceHelper.getAudioPlayService();
                    if (service != null) {
                        collSoundPool.play(collSoundId, 1, 1, 0, 0, 1);
                        final AudioBean audio = service.getCurrentAudio();
                        if (audio != null && StringUtil.isNotEmpty(audio.aid)) {
                            if (!ServerLocalDataUtil.isCollect(audio.aid)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        toggleCollect(collectView, audio);
                                    }
                                });
                            }
                        }
                    }
                }
            }.start();
        }
    }

    private class CollectedSongHandler implements TextHandler {
        public CollectedSongHandler() {
        }

        @Override
        public void handle(final String str) {
            // Registered for the not-collect order, this handler toggles only when the audio is
            // already collected, so the toggle removes it. Otherwise it mirrors
            // UncollectedSongHandler, including the sound played on the worker thread.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    AudioPlayService service = PlayServiceHelper.getAudioPlayService();
                    if (service != null) {
                        collSoundPool.play(collSoundId, 1, 1, 0, 0, 1);
                        final AudioBean audio = service.getCurrentAudio();
                        if (audio != null && StringUtil.isNotEmpty(audio.aid)) {
                            if (ServerLocalDataUtil.isCollect(audio.aid)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        toggleCollect(collectView, audio);
                                    }
                                });
                            }
                        }
                    }
                }
            }.start();
        }
    }

    private class PlayNextHandler implements TextHandler {
        public PlayNextHandler() {
        }

        @Override
        public void handle(String str) {
            // Registered for DELETE_RADIO, this handler skips ahead just as the delete button
            // does.
            playNext();

        }
    }

    private class OrderWaitHandler implements TextHandler {
        public OrderWaitHandler() {
        }

        @Override
        public void handle(String s) {
            // A worker thread polls every 300 ms while IflytekOrderActivity reports it is showing,
            // then sends message 3 once. The egg dialog therefore opens only after that activity
            // is gone.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    boolean isRuning = true;
                    while (isRuning) {
                        try {
                            sleep(300);
                            LogUtils.debug("IflytekOrderActivity.isShow = " + IflytekOrderActivity.isShowing);
                            if (IflytekOrderActivity.isShowing == true) {
                                continue;
                            } else {
                                isRuning = false;
                                // The message is handled by the handler built in initData
                                // on the main thread, so the dialog or login screen is opened from
                                // the UI thread, not from this worker.
                                handler.sendEmptyMessage(3);
                            }

                        } catch (InterruptedException e) {
                            // An interrupt is only printed; isRuning stays true, so polling
                            // continues.
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }
}
