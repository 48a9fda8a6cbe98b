/*
 * Shows the track that the shared audio play service is playing: its title, singer and cover, a
 * play/pause overlay, a progress bar and a bottom play-list popup with play-mode switching and,
 * for the radar play type, a profile avatar. onCreate inflates the title bar, initViews finds the
 * views and loads three click sounds, and initData resolves the start position, wires the clicks,
 * builds four service listeners and ends by building the popup. onResume registers the voice
 * command handlers and attaches the listeners to the service, and onPause detaches both, so the
 * screen reacts to the service only while it is in the foreground. Track jumps go through
 * PlayController, and showAudio redraws the screen from an AudioBean.
 */
package cn.com.jallatec.xiaoka.music.view;

import android.content.Context;
import com.bumptech.glide.Glide;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.PlayListAdapter2;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.ResultCallback;
import cn.com.jallatec.xiaoka.communicate.constant.M800Keys;
import cn.com.jallatec.xiaoka.communicate.contact.PersonalActivity;
import cn.com.jallatec.xiaoka.communicate.utils.PhoneNumberUtils;
import cn.com.jallatec.xiaoka.communicate.utils.FindInfoUtils;
import cn.com.jallatec.xiaoka.communicate.view.MLoginActivity;
import cn.com.jallatec.xiaoka.dialog.AutoDismissDialog;
import cn.com.jallatec.xiaoka.dialog.EggRecordDialog;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderActivity;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderHandler;
import cn.com.jallatec.xiaoka.iflytek.TextHandler;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.domain.RadarList;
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
import cn.com.jallatec.xiaoka.util.NetworkUtil;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.view.custom.CircleImageView;
import cn.com.jallatec.xiaoka.view.custom.MusicPlayerView;
import cn.com.jallatec.xiaoka.view.custom.RoundImageViewByXfermode;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.m800.sdk.contact.IM800UserProfile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Extends BaseActivity, whose onClick runs before this class's own switch, and implements the
 * share callbacks onComplete, onError and onCancel.
 */
public class PlaySearchActivity extends BaseActivity implements PlatformActionListener {
    private RoundImageViewByXfermode userAvatar;
    private RelativeLayout iconLayout;// 播放或暂停背景
    private MusicPlayerView playerSeekBar;// 进度条
    private ImageButton previousButton, nextButton, backButton;
    PopupWindow shareWindow;
    private ViewGroup mainView;
    private ImageView collectIcon, playTriangle, playListButton;// 收藏按钮\播放\暂停
    private PopupWindow playListWindow;
    private View playListContent, playModeView;
    private ListView playListView;
    private TextView playModeText, songTitleView, singerView;
    private ImageView playModeIcon;
    private CircleImageView coverView, playIconMask;
    private LinearLayout musicEggLayout;
    private AudioManager audioManager;
    private String albumId, aid;
    /**
     * Despite its name, this tracks whether the play triangle and its mask are visible.
     * togglePlayIcon flips it, updatePlayState sets it from the service state, and showAudio
     * resets it to false when it draws a new track.
     */
    private boolean collected = false;
    private PlayItemListener audioChangeListener;// 切换歌曲
    private PlayListPageListener playStateListener;// 播放、缓冲、暂停变化
    private PlayListListener playListChangeListener;// 播放列表变化
    private PlaybackTimeListener progressListener;
    private PlayListAdapter2 playListAdapter;
    /**
     * Three separate pools, each allowing up to 10 streams on the music stream. Their sound ids
     * are filled in initViews, and all three pools are released in onDestroy.
     */
    SoundPool qhSoundPool, collectSoundPool, finishSoundPool;
    int qhSoundId, collectSoundId, finishSoundId;
    /**
     * Created on the thread that builds the activity, so its messages run on the main thread.
     * Worker threads use it to reach the UI, as WaitOrderActivityCommand does with what = 3.
     */
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Message 1 only clears the ready flag.
                    ready = false;
                    break;
                case 3: {
                    // The egg dialog needs both a logged-in user and a live service. If either is
                    // missing, the login screen opens instead.
                    if (LoginUtil.checkLogin(PlaySearchActivity.this)
                            && PlayServiceHelper.getAudioPlayService() != null) {
                        new EggRecordDialog().showEggDialog(PlaySearchActivity.this, PlayServiceHelper
                                .getAudioPlayService().getCurrentAudio());
                    } else {
                        Intent intent = new Intent(PlaySearchActivity.this, MLoginActivity.class);
                        startActivity(intent);
                    }
                }
                    break;
            }
        }
    };
    View titleView;
    int defaultMode = 1;
    /**
     * Raw map from integer voice command codes to TextHandler instances. onResume fills it and
     * hands it to the order handler singleton, and onPause clears that singleton's reply
     * callbacks.
     */
    Map commandMap = new HashMap();

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.debug("PlaySearchActivity.onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_search);
        // Inflated before initViews, which looks up the back button, song and singer views inside
        // it.
        titleView = View.inflate(this, R.layout.music_title, null);
        setTopTitle(titleView);
        setTitleBarNoBg();
        // initViews must run before initData, which attaches listeners to the views found there.
        initViews();
        initData();

        showSpeechInput();

    }

    /**
     * Runs once from onCreate. SoundPool.load returns an id at once but loads the sound in the
     * background, so a play call made before loading ends can be silent.
     */
    private void initViews() {
        showSpeechInput();
        finishSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        finishSoundId = finishSoundPool.load(this, R.raw.finish, 1);
        qhSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        qhSoundId = qhSoundPool.load(this, R.raw.qh, 1);
        collectSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
        collectSoundId = collectSoundPool.load(this, R.raw.coll, 1);
        // These three views live in the separately inflated title layout, so they are looked up on
        // titleView rather than on the activity content.
        backButton = (ImageButton) titleView.findViewById(R.id.img_back);
        songTitleView = (TextView) titleView.findViewById(R.id.song);
        singerView = (TextView) titleView.findViewById(R.id.singer);

        initAudio();
        // The remaining views come from activity_play_search, which setContentView has already
        // applied.
        collectIcon = (ImageView) findViewById(R.id.img_colls);
        iconLayout = (RelativeLayout) findViewById(R.id.icon_layout);
        playerSeekBar = (MusicPlayerView) this.findViewById(R.id.player_seekbar);
        playTriangle = (ImageView) findViewById(R.id.img_playTriangle);
        playIconMask = (CircleImageView) findViewById(R.id.tuceng);
        coverView = (CircleImageView) findViewById(R.id.img_audioIcon);
        previousButton = (ImageButton) findViewById(R.id.btn_previous);
        nextButton = (ImageButton) findViewById(R.id.btn_next);
        mainView = (ViewGroup) findViewById(R.id.main_view);
        musicEggLayout = (LinearLayout) findViewById(R.id.ll_music_egg);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Takes the index to show from the "positionPlay" extra. If the extra is absent (-1), it falls
     * back to the service's play position, then its prepare position, then 0. For example, with no
     * extra, a play position of -1 and a prepare position of 4, the result is 4. Any early return
     * below skips all the wiring after it, including initPlayListWindow.
     */
    private void initData() {
        backButton.setOnClickListener(this);
        int positionPlay = getIntent().getIntExtra("positionPlay", -1);
        AudioPlayService navigator = PlayServiceHelper.getAudioPlayService();
        // Without the service there is no list to show, so nothing below runs.
        if (navigator == null) {
            LogUtils.error("audioPlayService不能为空");
            return;
        }

        if (positionPlay == -1) {
            positionPlay = navigator.getPlayPosition();
            if (positionPlay < 0) {
                positionPlay = navigator.getPreparePosition();
                if (positionPlay < 0) {
                    positionPlay = 0;
                }
            }
        }

        final boolean isKuwo = getIntent().getBooleanExtra("isKuwo", false);

        final List<AudioBean> playList = navigator.getPlayListCopy();
        // Rejects an empty or null list and any index past its end. For example, with a size of 3
        // and an index of 3, it returns here.
        if (playList == null || playList.size() == 0 || positionPlay >= playList.size()) {
            LogUtils.error("playList不能为空playList=" + playList);
            return;
        }
        LogUtils.debug("PlaySearchActivity.initData position=" + positionPlay + ", size=" + playList.size()
                + ", isKuwo=" + isKuwo);
        AudioBean pauseAudio = playList.get(positionPlay);
        if (pauseAudio == null) {
            LogUtils.error("PlaySearchActivity.initData  audioBean is null");
            return;
        } else {
            albumId = pauseAudio.albumId;
            aid = pauseAudio.aid;
        }
        boolean oneQi = getIntent().getBooleanExtra("oneQi", false);
        LogUtils.debug("isOneQi=" + oneQi);
        // When the isKuwo extra is true, the selected bean gets from and categoryId set to "1".
        if (isKuwo) {
            LogUtils.debug("走了ISKUWO");
            pauseAudio.from = "1";
            pauseAudio.categoryId = "1";
        }

        collectIcon.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        iconLayout.setOnClickListener(this);
        musicEggLayout.setOnClickListener(eggClickListener);

        // Called by the service when the current item changes. It redraws the track, and it moves
        // the highlighted row only while the popup is visible; the rows are refreshed again by
        // updateRadarHead the next time the popup opens.
        audioChangeListener = new PlayItemListener() {

            @Override
            public void onPlayItemChanged(AudioBean bean, int playlistPosition) {

                LogUtils.debug("PlaySearchActivity audio= " + playlistPosition);
                showAudio(bean);
                if (playListWindow.isShowing()) {
                    playListAdapter.setSelectedPosition(playlistPosition);
                }
            }
        };// 添加播放条目改变监听

        // Only the state argument is used. The list, position and mode passed in are ignored here.
        playStateListener = new PlayListPageListener() {// 播放、缓冲、暂停

            @Override
            public void onPlayListPageLoaded(int state, int playlistPosition, List<AudioBean> items, int mode) {
                LogUtils.debug("播放详情 onStateChange state=" + state);
                updatePlayState(state);
            }
        };

        // A null list leaves the adapter unchanged. A non-null list replaces the adapter's rows,
        // and the selection follows the service's play position only while the popup is shown.
        playListChangeListener = new PlayListListener() {

            @Override
            public void onPlayListUpdated(List<AudioBean> bean) {
                LogUtils.debug("PlaySearchActivity.OnPlayListChangeListener");
                if (bean != null) {
                    playListAdapter.replaceList(bean);
                    if (playListWindow.isShowing() && PlayServiceHelper.getAudioPlayService() != null) {
                        int playPosition = PlayServiceHelper.getAudioPlayService().getPlayPosition();
                        playListAdapter.setSelectedPosition(playPosition);
                    }
                }
            }
        };

        // The callback may arrive off the main thread, so the seek bar is updated through
        // runOnUiThread. It returns early once the activity is finishing. The long values are cast
        // to int, so anything above Integer.MAX_VALUE is truncated.
        progressListener = new PlaybackTimeListener() {

            @Override
            public void onPlaybackTimeChanged(final long max, final long progress, long totalTime, final int buffered) {
                if (playerSeekBar == null || isFinishing()) {
                    return;
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        playerSeekBar.setMax((int) max);
                        playerSeekBar.setProgress((int) progress);
                        playerSeekBar.setBufferedProgress(buffered);
                    }
                });
            }
        };
        // Builds the popup and adapter last, after the listeners above exist, because they touch
        // playListWindow and playListAdapter.
        initPlayListWindow();
    }

    /**
     * Called at the end of initPlayListWindow, after userAvatar has been found in the popup. It
     * hides the avatar unless the service plays the RADAR type. For radar, it saves the account
     * and image URL in the "music_config" preferences as radar_number and radar_img, so
     * updateRadarHead can redraw the avatar later without the intent. It then starts an
     * asynchronous profile lookup that ends in profileCallback.
     */
    private void initRadarProfile() {
        LogUtils.debug("[initRadarProfile]");
        if (PlayServiceHelper.getAudioPlayService() == null
                || PlayServiceHelper.getAudioPlayService().getPlayType() != PlayerConstant.PlayType.RADAR) {
            userAvatar.setVisibility(View.GONE);
            return;
        }

        RadarList.UserInfoDTO userInfoDTO = (RadarList.UserInfoDTO) getIntent().getSerializableExtra(
                M800Keys.USER_PROFILE_KEY);
        LogUtils.debug("userInfoDTO=" + userInfoDTO);
        if (userInfoDTO != null) {
            final String phone = userInfoDTO.getAccount();
            String img = userInfoDTO.getImgurl();
            LogUtils.debug("[initRadarProfile] phone=" + phone + ", img=" + img);
            SpHelper.putString(PlaySearchActivity.this, "music_config", "radar_number", phone);
            userAvatar.setVisibility(View.VISIBLE);
            LogUtils.debug("PlaySearchActivity RADAR ");
            if (StringUtil.isNotEmpty(img)) {
                SpHelper.putString(PlaySearchActivity.this, "music_config", "radar_img", img);
                LogUtils.debug("PlaySearchActivity getImgurl ");
                Glide.with(getApplicationContext()).load(img).placeholder(R.mipmap.moren).error(R.mipmap.moren).centerCrop().dontAnimate()
                        .into(userAvatar);
            } else {
                LogUtils.debug("PlaySearchActivity else ");
                userAvatar.setImageResource(R.mipmap.radarheadnor);
            }

            // The account is turned into a SIP address, which is the key FindInfoUtils uses to
            // load the profile.
            String jid = PhoneNumberUtils.toSipAddress(userInfoDTO.getAccount());
            LogUtils.debug("[initRadarProfile] JID=" + jid);
            FindInfoUtils.loadProfile(jid, profileCallback);
        }
    }

    private void initAudio() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);// 获取系统音频管理器
        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);// 获取系统音乐音量的最大值
    }

    int nextClickCount = 0;// 点击下一首次数

    private volatile boolean ready = true;// 重复点击

    /**
     * The popup is dismissed before the activity goes away, so its window is not left attached.
     * The sound pools are created in initViews, which always runs, and they cannot play again
     * after release.
     */
    @Override
    protected void onDestroy() {
        if (playListWindow != null) {
            if (playListWindow.isShowing()) {
                playListWindow.dismiss();
            }
            playListWindow = null;
        }
        finishSoundPool.release();
        qhSoundPool.release();
        collectSoundPool.release();
        super.onDestroy();
    }

    /**
     * Refilled on every resume because onPause clears the handler's callbacks. Each put replaces
     * the instance stored under the same key. The codes map as follows: 7102 rewinds 5, 7101
     * fast-forwards 5, 8003 plays, 8004 pauses, 8006 goes to the next track, 8005 to the previous
     * one, 8001 collects, 8010 uncollects, 9001, 9003 and 9002 set modes 0, 3 and 1, 8002 waits
     * and then shows the egg, 8009 picks a random track, and 2101 closes the screen.
     */
    @Override
    protected void onResume() {
        commandMap.put(7102, new UnfavoriteCommand());
        commandMap.put(7101, new FavoriteCommand());
        commandMap.put(8003, new PlayVoiceCommand());
        commandMap.put(8006, new PlayNextVoiceCommand());
        commandMap.put(8005, new PlayPreviousCommand());
        commandMap.put(8004, new PauseVoiceCommand());
        commandMap.put(8001, new ShowCollectCommand());
        commandMap.put(8010, new ShowCollectedCommand());
        commandMap.put(9001, new RandomModeCommand());
        commandMap.put(9003, new ListLoopModeCommand());
        commandMap.put(9002, new SingleLoopModeCommand());

        commandMap.put(8002, new WaitOrderActivityCommand());

        commandMap.put(8009, new PlayNextCommand());
        commandMap.put(2101, new FinishOnVoiceCommand());

        IflytekOrderHandler.getInstance().addReplyCallbacks(commandMap);
        LogUtils.debug("PlaySearchActivity.onResume");
        AudioPlayService navigator = PlayServiceHelper.getAudioPlayService();
        LogUtils.debug("PlaySearchActivity.onResume audioPlayService=" + navigator);
        // Listeners are attached here and removed in onPause, so the service holds them only while
        // the screen is resumed. showAudio then brings the screen up to date with whatever changed
        // while it was paused.
        if (navigator != null) {
            navigator.addAudioChangeListener(audioChangeListener);// 添加播放条目改变监听
            navigator.addPlayStateListener(playStateListener);
            navigator.addPlayListListener(playListChangeListener);// 添加播放列表改变监听
            navigator.addProgressListener(progressListener);
            showAudio(PlayServiceHelper.getAudioPlayService().getCurrentAudio());
        } else {
            // With no service, the bar is simply zeroed.
            if (playerSeekBar != null) {
                playerSeekBar.setProgress(0);
            }
        }
        LogUtils.debug("onResume this end");
        super.onResume();
        LogUtils.debug("onResume parent end");
    }

    @Override
    protected void onPause() {
        // Mirrors onResume: the voice handlers are cleared, the share popup is closed and all four
        // listeners are detached.
        super.onPause();
        IflytekOrderHandler.getInstance().clearListener();
        IflytekOrderHandler.getInstance().clearReplyCallbacks();
        if (shareWindow != null) {
            LogUtils.debug("window !=null---");
            shareWindow.dismiss();
        }
        AudioPlayService navigator = PlayServiceHelper.getAudioPlayService();
        LogUtils.debug("PlaySearchActivity.onPause audioPlayService=" + navigator);
        if (navigator != null) {
            navigator.removeAudioChangeListener(audioChangeListener);// 移除播放条目改变监听
            navigator.removePlayStateListener(playStateListener);
            navigator.removePlayListListener(playListChangeListener);// 移除播放列表改变监听
            navigator.removeProgressListener(progressListener);
        }
    }

    /**
     * BaseActivity's onClick runs first. The next and previous buttons act only when NetworkUtil
     * reports a connection; otherwise a toast is shown. The collect sound plays whenever the
     * service exists, even when the current track has no aid and nothing is toggled.
     */
    @Override
    public void onClick(View v) {
        LogUtils.debug("click id=" + v.getId());
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_next:// 点击下一首
                nextClickCount++;
                LogUtils.debug("PlaySearchActivity next = " + nextClickCount);
                if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    playNext();
                } else {
                    Toast.makeText(getApplicationContext(), "当前无网络连接", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.btn_previous:// 点击上一首
                LogUtils.debug("点击上一首");
                if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
                    playPrevious();
                } else {
                    Toast.makeText(this, "当前无网络连接", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.icon_layout:// 点击播放、暂停按钮
                LogUtils.debug("点击播放三角");
                PlayServiceHelper.getAudioPlayService();
                // The overlay is flipped at once, before the service reacts. updatePlayState later
                // overwrites it with the real state. The intent carries isSameAudio=true so
                // PlayController treats it as play/pause of the current track.
                togglePlayIcon();
                Intent intent = new Intent();
                intent.putExtra("isSameAudio", true);
                intent.setAction("cn.com.jallatec.xiaoka.music.service.audioplay.ACTION_PLAY_BUTTON");
                PlayController.getInstance().play(intent);

                break;
            case R.id.img_colls:// 点击收藏
                if (PlayServiceHelper.getAudioPlayService() != null) {
                    collectSoundPool.play(collectSoundId, 1, 1, 0, 0, 1);
                    AudioBean currentAudio = PlayServiceHelper.getAudioPlayService().getCurrentAudio();
                    if (currentAudio != null && StringUtil.isNotEmpty(currentAudio.aid)) {
                        LogUtils.debug("AudioBean " + currentAudio);
                        toggleCollect(collectIcon, currentAudio);
                    }
                }
                break;
            // Both back ids close any open share popup before finishing.
            case R.id.iv_top_back:
                if (shareWindow != null) {
                    LogUtils.debug("window !=null---");
                    shareWindow.dismiss();
                }
                finish();
                break;
            case R.id.top_share:// 分享
                showSharePopup();
                break;
            case R.id.img_back:// 返回
            {
                if (shareWindow != null) {
                    LogUtils.debug("window !=null---");
                    shareWindow.dismiss();
                }
                finish();
            }
            break;
        }

    }

    /**
     * Flips the triangle and mask: when collected is true (shown) they are hidden, otherwise they
     * are shown, and collected follows them.
     */
    private void togglePlayIcon() {
        // Does nothing before initViews has found playTriangle. playIconMask is assumed to be
        // found together with it.
        if (playTriangle != null) {
            if (collected) {
                LogUtils.debug("点击播放");
                playTriangle.setVisibility(View.INVISIBLE);
                playIconMask.setVisibility(View.INVISIBLE);
                collected = false;
            } else {
                LogUtils.debug("点击暂停");
                playTriangle.setVisibility(View.VISIBLE);
                playIconMask.setVisibility(View.VISIBLE);
                collected = true;
            }
        }
    }

    // 分享成功提示
    public void showShareSuccess() {
        new AutoDismissDialog(PlaySearchActivity.this, "分享成功").show();

    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        // The Handler binds to the calling thread's looper, so the dismiss and the success dialog
        // run 800 ms later on that thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (shareWindow != null) {
                    LogUtils.debug("window !=null---");
                    shareWindow.dismiss();
                }
                showShareSuccess();
                LogUtils.info("[分享]分享成功---hashMap" + hashMap + "--platform--" + platform + "--iii--" + i);
            }
        }, 800);

    }

    @Override
    public void onError(Platform platform, final int errorCode, final Throwable throwable) {
        // The failure dialog shows at once. After 800 ms a toast follows and showLoading is
        // called.
        new AutoDismissDialog(PlaySearchActivity.this, "分享失败").show();
        LogUtils.info("[分享]分享失败,错误码:" + errorCode + ",throwable:" + throwable.toString());
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(PlaySearchActivity.this.getApplicationContext(), "分享失败", Toast.LENGTH_SHORT).show();
                showLoading();
                LogUtils.info("[分享]分享失败,错误码:" + errorCode + ",throwable:" + throwable.toString());
            }
        }, 800);

    }

    @Override
    public void onCancel(Platform platform, int i) {
        new AutoDismissDialog(PlaySearchActivity.this, "分享取消").show();
    }

    /**
     * Builds a new popup on every call and replaces the shareWindow reference, which onPause and
     * the back buttons dismiss.
     */
    private void showSharePopup() {
        // inflater: 具体操作弹出框的布局
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.take_photo_pop, null);

        /**
         * wrap_content:让控件恰好能够容纳子控件
         * PopupWindow.FILL_PARENT:使控件占满它的父控件(除边框以,即父控件的padding内侧全被占用)
         */
        shareWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置popupView的获取焦点
        shareWindow.setFocusable(true);

        // A background drawable, here a fully transparent one, lets the focusable popup close on
        // an outside touch or on back on older platform versions.
        ColorDrawable cd = new ColorDrawable(0x00000000);
        shareWindow.setBackgroundDrawable(cd);
        shareWindow.setAnimationStyle(R.style.mypopwindow_anim_style);

        // 在底部显示 必须放在设置参数后面，否则看不到pop
        shareWindow.showAtLocation(mainView, Gravity.BOTTOM, 0, 0);

        popupView.findViewById(R.id.ll_wechat);
        popupView.findViewById(R.id.ll_qq);
        popupView.findViewById(R.id.ll_friends);
        popupView.findViewById(R.id.canle);

        shareWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                LogUtils.debug("popWindow消失");
            }
        });

    }

    /**
     * Builds the play-list popup once from layout_play_list and keeps its views in fields. The
     * adapter is seeded with the service's list copy when that list is non-empty, and starts empty
     * otherwise. Item clicks play the row at that position. updatePlayModeView and
     * initRadarProfile run last, because both need views found here.
     */
    private void initPlayListWindow()// 初始化播放列表
    {
        LogUtils.debug("[initPlayListWindow]");
        playListButton = (ImageView) findViewById(R.id.img_play_list);
        playListContent = LayoutInflater.from(this).inflate(R.layout.layout_play_list, null);
        playListView = ((ListView) playListContent.findViewById(R.id.lv_play_list));
        playModeText = (TextView) playListContent.findViewById(R.id.mode);
        playModeView = playListContent.findViewById(R.id.tv_play_mode);
        playModeIcon = (ImageView) playListContent.findViewById(R.id.imp);

        userAvatar = (RoundImageViewByXfermode) playListContent.findViewById(R.id.user_avatar);
        playListWindow = new PopupWindow(playListContent, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // 设置popupView的获取焦点
        playListWindow.setFocusable(true);

        // new ColorDrawable() has color 0, so the background is transparent. It is set so outside
        // touches and back can dismiss the focusable popup.
        playListWindow.setBackgroundDrawable(new ColorDrawable());
        playListWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        playListButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUtils.debug("弹出播放列表窗口");
                showPlayList();
            }
        });
        AudioPlayService navigator = PlayServiceHelper.getAudioPlayService();
        if (navigator != null && navigator.getPlayListSize() > 0) {
            LogUtils.debug("playList.size=" + navigator.getPlayListCopy().size());
            playListAdapter = new PlayListAdapter2(this, PlayServiceHelper.getAudioPlayService().getPlayListCopy());
        } else {
            playListAdapter = new PlayListAdapter2(this);
        }
        playListView.setAdapter(playListAdapter);
        playListWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            // 在dismiss中恢复透明度
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
                LogUtils.debug("popWindow消失");
            }
        });
        playModeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickPlayMode();
            }
        });

        playListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                LogUtils.debug("onItemClick position=" + position);
                // The list position is used directly as the index into the service's play list, so
                // the rows must stay in the same order as that list.
                playAt(position);
                playListWindow.dismiss();
                setWindowAlpha(1F);
            }
        });
        updatePlayModeView();

        initRadarProfile();
    }

    /**
     * Refreshes the rows and the avatar before showing, because the adapter is otherwise updated
     * only by the listeners.
     */
    private void showPlayList() {
        updateRadarHead();
        popupPlayList();
    }

    /**
     * Gives the adapter the current play position and a fresh list copy. Radar mode reads the
     * phone and image saved by initRadarProfile, with the Glide placeholder and error image shown
     * while loading or on failure. It then reloads the profile, so the avatar can later be
     * replaced by the profile's own image.
     */
    private void updateRadarHead() {
        AudioPlayService navigator = PlayServiceHelper.getAudioPlayService();
        if (navigator == null || playListWindow == null) {
            return;
        }
        playListAdapter.updatePlayList(navigator.getPlayPosition(), navigator.getPlayListCopy());
        if (navigator.getPlayType() != PlayerConstant.PlayType.RADAR) {
            userAvatar.setVisibility(View.GONE);
            return;
        }
        userAvatar.setVisibility(View.VISIBLE);
        String phone = SpHelper.getString2(PlaySearchActivity.this, "music_config", "radar_number");
        String img = SpHelper.getString2(PlaySearchActivity.this, "music_config", "radar_img");
        LogUtils.debug("[updateHeadImage] phone=" + phone + ", img=" + img);
        if (StringUtil.isNotEmpty(img)) {
            Glide.with(getApplicationContext()).load(img).placeholder(R.mipmap.moren).error(R.mipmap.moren).centerCrop().dontAnimate()
                    .into(userAvatar);
        } else {
            LogUtils.debug("PlaySearchActivity else ");
            userAvatar.setImageResource(R.mipmap.radarheadnor);
        }

        FindInfoUtils.loadProfile(PhoneNumberUtils.toSipAddress(phone), profileCallback);
    }

    /**
     * Ignores a null profile. Otherwise the image load is posted to the UI thread and the avatar
     * becomes clickable: a click opens PersonalActivity with the profile as an extra and closes
     * the popup, restoring full alpha.
     */
    private ResultCallback<IM800UserProfile> profileCallback = new ResultCallback<IM800UserProfile>() {
        @Override
        public void onResult(final IM800UserProfile profile) {
            if (profile == null) {
                return;
            }
            userAvatar.setVisibility(View.VISIBLE);
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Glide.with(getApplicationContext()).load(profile.getProfileImageURL())
                                .placeholder(R.mipmap.radarheadnor).error(R.mipmap.radarheadnor).centerCrop().dontAnimate().into(userAvatar);
                    }
                });
            } catch (Exception e) {
                LogUtils.logError("加载头像失败", e);
            }

            userAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PlaySearchActivity.this, PersonalActivity.class);
                    intent.putExtra(M800Keys.USER_PROFILE_KEY, profile);
                    startActivity(intent);
                    if (playListWindow != null) {
                        playListWindow.dismiss();
                        setWindowAlpha(1.0f);
                    }
                }
            });
        }
    };

    /**
     * Sets the activity window's alpha: 0.5 when the play-list popup opens and 1 when it closes.
     * FLAG_DIM_BEHIND is added on every call and is not cleared here.
     */
    public void setWindowAlpha(float alpha) {
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.alpha = alpha;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setAttributes(wl);

    }

    /**
     * Maps mode 0 to random, 1 to single loop and 3 to list loop. Any other value leaves the icon
     * as it was and passes null to setText, which shows empty text.
     */
    private void updatePlayModeView() {
        if (PlayServiceHelper.getAudioPlayService() != null && playModeView != null) {
            String text = null;
            switch (PlayServiceHelper.getAudioPlayService().getPlayMode()) {
                case 0:
                    LogUtils.debug("PlaySearchActivity case 随机播放 ");
                    text = "随机播放";
                    playModeIcon.setImageResource(R.mipmap.suiji);
                    break;
                case 1:
                    LogUtils.debug("PlaySearchActivity case 单曲循环 ");
                    text = "单曲循环";
                    playModeIcon.setImageResource(R.mipmap.one_music);
                    break;
                case 3:
                    LogUtils.debug("PlaySearchActivity case 列表循环 ");
                    text = "列表循环";
                    playModeIcon.setImageResource(R.mipmap.modeswitch);
                    break;
            }
            playModeText.setText(text);
        }
    }

    /**
     * Cycles the mode 0 → 1 → 3 → 0. For example, at mode 1 the service is set to 3, and
     * updatePlayModeView then shows "列表循环" with the modeswitch icon. Any other mode changes
     * nothing except the refresh.
     */
    private void clickPlayMode() {
        if (PlayServiceHelper.getAudioPlayService() != null) {
            LogUtils.debug("clickPlayMode ");
            switch (PlayServiceHelper.getAudioPlayService().getPlayMode()) {
                case 0:
                    playModeIcon.setImageResource(R.mipmap.one_music);
                    PlayServiceHelper.getAudioPlayService().setPlayMode(1);
                    break;
                case 1:
                    playModeIcon.setImageResource(R.mipmap.modeswitch);
                    PlayServiceHelper.getAudioPlayService().setPlayMode(3);
                    break;
                case 3:
                    playModeIcon.setImageResource(R.mipmap.suiji);
                    PlayServiceHelper.getAudioPlayService().setPlayMode(0);
                    break;
            }
            updatePlayModeView();
        }
    }

    /**
     * Requires initPlayListWindow to have run. The window is dimmed before the popup is shown at
     * the bottom of mainView.
     */
    void popupPlayList() {

        setWindowAlpha(0.5f);
        playListWindow.showAtLocation(mainView, Gravity.BOTTOM, 0, 0);
        playListWindow.update();
    }

    /**
     * Sends the same play-button intent as the play icon click, and only when isSameAudio is true.
     * The voice play and pause commands call it only after checking isPlaying, so it toggles in
     * the wanted direction.
     */
    private void sendPlayBroadcast(boolean isSameAudio) {
        if (isSameAudio) {
            LogUtils.debug("点击播放三角");
            togglePlayIcon();
            Intent intent = new Intent();
            intent.putExtra("isSameAudio", true);
            intent.setAction("cn.com.jallatec.xiaoka.music.service.audioplay.ACTION_PLAY_BUTTON");
            PlayController.getInstance().play(intent);
        }
    }

    /**
     * An index of -1 from getPrevPosition means there is no previous track, and only a toast is
     * shown. Otherwise the bar is zeroed and the bean at that index is drawn before
     * PlayController.playNext jumps to it, so the title changes before playback starts.
     */
    public void playPrevious() {
        AudioPlayService navigator = PlayServiceHelper.getAudioPlayService();
        if (navigator != null) {

            int prevPos = PlayController.getInstance().getPrevPosition();
            if (prevPos != -1) {
                playerSeekBar.setProgress(0);
                LogUtils.debug("prevPosition " + prevPos);
                AudioBean audio = PlayServiceHelper.getAudioPlayService().getPlayListCopy().get(prevPos);
                showAudio(audio);
                PlayController.getInstance().playNext(prevPos);
            } else {
                Toast.makeText(PlaySearchActivity.this.getApplicationContext(), "没有上一首了", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * position must be a valid index into the service's current list, because get is called on it
     * directly.
     */
    public void playAt(int position) {
        if (PlayServiceHelper.getAudioPlayService() != null) {
            AudioBean audio = PlayServiceHelper.getAudioPlayService().getPlayListCopy().get(position);
            showAudio(audio);
            PlayController.getInstance().playNext(position);
        }
    }

    /**
     * Same steps as playPrevious, driven by getNextPosition. -1 shows the "no next track" toast.
     */
    public void playNext()// 点击下一首
    {
        if (PlayServiceHelper.getAudioPlayService() != null) {
            LogUtils.debug("PlayBrocastActivity.playNext");
            int nextPos = PlayController.getInstance().getNextPosition();
            if (nextPos == -1) {
                Toast.makeText(PlaySearchActivity.this.getApplicationContext(), "没有下一首了", Toast.LENGTH_SHORT).show();
            } else {
                playerSeekBar.setProgress(0);
                AudioBean audio = PlayServiceHelper.getAudioPlayService().getPlayListCopy().get(nextPos);
                showAudio(audio);
                PlayController.getInstance().playNext(nextPos);
            }
        }
    }

    /** 设置当前ui */
    private void showAudio(AudioBean audioBean) {
        if (audioBean == null || StringUtil.isEmpty(audioBean.aid)) {
            return;
        }
        LogUtils.debug("updateCurrentView  audioBean  " + audioBean.aid);
        if (audioBean != null && !StringUtil.isEmpty(audioBean.aid)) {// 设置进度条
            if (PlayServiceHelper.getAudioPlayService() != null) {
                LogUtils.debug("PlayBrocastActivity playCurrentDuration = "
                        + PlayServiceHelper.getAudioPlayService().getCurrentPlayTime());
                if (playerSeekBar != null) {
                    LogUtils.debug("PlayBrocastActivity player_seekbar != null");
                    playerSeekBar.setMax(PlayServiceHelper.getAudioPlayService().getDuration());
                    playerSeekBar.setProgress(PlayServiceHelper.getAudioPlayService().getCurrentPlayTime());
                    playerSeekBar.setBufferedProgress(PlayServiceHelper.getAudioPlayService().getBufferProgress());
                } else {
                    LogUtils.debug("PlayBrocastActivity player_seekbar == null");
                }
            }
            String oldAid = null;
            try {
                // A tag that is not a String is logged and treated as no previous aid.
                oldAid = (String) coverView.getTag(R.id.tag_str);
            } catch (Exception e) {
                LogUtils.logException(e);
            }
            LogUtils.debug("updateCurrentViewPager oldAid=" + oldAid);
            if (StringUtil.isNotEmpty(oldAid) && oldAid.equals(audioBean.aid)) {
                LogUtils.debug("vp_play_logo if ");
            } else {
                LogUtils.debug("更新UI");
                singerView.setText(audioBean.artist);
                songTitleView.setText(audioBean.title);
                LogUtils.debug("vp_play_logo else audioBean.cover " + audioBean.cover);
                // The default cover is set first, so the old cover does not stay on screen while
                // Glide loads the new one.
                coverView.setImageResource(R.mipmap.default_cover);
                coverView.setTag(R.id.tag_str, audioBean.aid);
                Glide.with(this.getApplicationContext()).load(audioBean.cover).placeholder(R.mipmap.default_cover)
                        .error(R.mipmap.default_cover).centerCrop().into(coverView);
                collected = false;
                LogUtils.debug("判断是否收藏。。。");
                updateCollectState(audioBean.aid, collectIcon);
            }
            if (PlayServiceHelper.getAudioPlayService() != null) {
                int playState = PlayServiceHelper.getAudioPlayService().getPlayState();
                updatePlayState(playState);
            }
        }
    }

    /**
     * State 1 or 4 hides the triangle and mask and clears collected; any other state shows them
     * and sets collected. State 0 or 3 also zeroes the seek bar. For example, state 3 shows the
     * triangle and resets the progress to 0.
     */
    public void updatePlayState(int state) {

        if (state == 1 || state == 4) {
            if (playTriangle != null) {
                playTriangle.setVisibility(View.INVISIBLE);
                playIconMask.setVisibility(View.INVISIBLE);
                collected = false;
            }
        } else {
            if (playTriangle != null) {
                playTriangle.setVisibility(View.VISIBLE);
                playIconMask.setVisibility(View.VISIBLE);
                collected = true;
            }
        }

        if (state == 3 || state == 0) {
            if (playerSeekBar != null) {
                playerSeekBar.setProgress(0);
            }
        }
    }

    /**
     * Picks a uniform index in [0, size), which may be the track already playing. For example, a
     * size of 5 gives 0 to 4. It does nothing when the service is missing or its list is empty.
     */
    private void playRandom() {
        if (PlayServiceHelper.getAudioPlayService() != null
                && PlayServiceHelper.getAudioPlayService().getPlayListSize() != 0) {
            int size = PlayServiceHelper.getAudioPlayService().getPlayListSize();
            Random random = new Random();
            int nextPos = random.nextInt(size);

            LogUtils.debug("[PlayBrocastActivity.playNext] this.pos="
                    + PlayServiceHelper.getAudioPlayService().getPlayPosition() + ", prepare.pos=" + nextPos);
            if (nextPos == -1) {
                LogUtils.debug("没有下一首了,显示加载进度条");
                showLoading();
            } else {
                AudioBean audio = PlayServiceHelper.getAudioPlayService().getPlayListCopy().get(nextPos);
                showAudio(audio);
                PlayController.getInstance().playNext(nextPos);
            }
        }
    }

    /**
     * Reads the collect state on a new thread and posts the sound and the toggle back to the UI
     * thread. It acts only when the current track is not yet collected, so this voice command can
     * only collect.
     */
    private class ShowCollectCommand implements TextHandler {

        @Override
        public void handle(String text) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    if (PlayServiceHelper.getAudioPlayService() != null) {
                        final AudioBean currentAudio = PlayServiceHelper.getAudioPlayService().getCurrentAudio();
                        if (currentAudio != null && StringUtil.isNotEmpty(currentAudio.aid)
                                && !ServerLocalDataUtil.isCollect(currentAudio.aid)) {
                            if (!ServerLocalDataUtil.isCollect(currentAudio.aid)) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        collectSoundPool.play(collectSoundId, 1, 1, 0, 0, 1);
                                        toggleCollect(collectIcon, currentAudio);
                                    }
                                });
                            }
                        }
                    }
                }
            }.start();
        }

    }

    class FinishOnVoiceCommand implements TextHandler {

        @Override
        public void handle(String text) {
            finish();
        }

    }

    /**
     * The reverse of ShowCollectCommand: it toggles only when the track is already collected, so
     * it can only uncollect.
     */
    private class ShowCollectedCommand implements TextHandler {

        @Override
        public void handle(String text) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    if (PlayServiceHelper.getAudioPlayService() != null) {
                        final AudioBean currentAudio = PlayServiceHelper.getAudioPlayService().getCurrentAudio();
                        if (currentAudio != null && StringUtil.isNotEmpty(currentAudio.aid)) {
                            if (ServerLocalDataUtil.isCollect(currentAudio.aid)) {
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        collectSoundPool.play(collectSoundId, 1, 1, 0, 0, 1);
                                        toggleCollect(collectIcon, currentAudio);
                                    }
                                });
                            }
                        }
                    }
                }
            }.start();
        }

    }

    /**
     * Registered under 7101, this command fast-forwards playback by 5 through PlayController.
     */
    class FavoriteCommand implements TextHandler {

        @Override
        public void handle(String text) {
            PlayController.getInstance().fastForward(5);
        }

    }

    /**
     * Registered under 7102, this command rewinds playback by 5.
     */
    class UnfavoriteCommand implements TextHandler {

        @Override
        public void handle(String text) {
            PlayController.getInstance().rewind(5);
        }

    }

    /**
     * Toggles only when the service is not playing, so saying "play" while music runs does not
     * pause it.
     */
    private class PlayVoiceCommand implements TextHandler {

        @Override
        public void handle(String text) {
            if (PlayServiceHelper.getAudioPlayService() != null) {
                if (PlayServiceHelper.getAudioPlayService().isPlaying()) {
                    LogUtils.debug("PlaySearchActivity播放命令：播放中 ");

                } else {
                    LogUtils.debug("PlaySearchActivity播放命令：暂停——》播放");
                    sendPlayBroadcast(true);
                }
            }
        }
    }

    private class PlayNextVoiceCommand implements TextHandler {

        @Override
        public void handle(String text) {
            playNext();
        }

    }

    private class PlayPreviousCommand implements TextHandler {

        @Override
        public void handle(String text) {
            playPrevious();
        }

    }

    /**
     * Toggles only while the service is playing, so a repeated pause does not resume playback.
     */
    private class PauseVoiceCommand implements TextHandler {// 语音暂停

        @Override
        public void handle(String text) {
            if (PlayServiceHelper.getAudioPlayService() != null) {
                if (PlayServiceHelper.getAudioPlayService().isPlaying()) {
                    LogUtils.debug("PlaySearchActivity暂停命令：isPlaying——》暂停 ");
                    sendPlayBroadcast(true);
                } else {
                    LogUtils.debug("PlaySearchActivity暂停命令：暂停中 ");
                }
            }
        }
    }

    /**
     * Sets the mode directly, unlike clickPlayMode, which cycles. updatePlayModeView then redraws
     * the popup row.
     */
    class SingleLoopModeCommand implements TextHandler {

        @Override
        public void handle(String text) {
            if (PlayServiceHelper.getAudioPlayService() != null) {
                PlayServiceHelper.getAudioPlayService().setPlayMode(1);
                updatePlayModeView();
            }
        }

    }

    private class ListLoopModeCommand implements TextHandler {

        @Override
        public void handle(String text) {
            if (PlayServiceHelper.getAudioPlayService() != null) {
                PlayServiceHelper.getAudioPlayService().setPlayMode(3);
                updatePlayModeView();
            }
        }

    }

    private class RandomModeCommand implements TextHandler {

        @Override
        public void handle(String text) {
            if (PlayServiceHelper.getAudioPlayService() != null) {
                PlayServiceHelper.getAudioPlayService().setPlayMode(0);
                updatePlayModeView();
            }
        }

    }

    /**
     * Jumps to a random track whatever the current play mode is.
     */
    private class PlayNextCommand implements TextHandler {// 随机播放命令

        @Override
        public void handle(String text) {
            playRandom();
        }
    }

    /**
     * Polls the voice order screen's static isShowing flag every 300 ms on a new thread. Once the
     * flag reads false, it sends message 3 so the main-thread handler shows the egg. An interrupt
     * is caught and polling goes on, so the thread ends only when the screen is gone.
     */
    private class WaitOrderActivityCommand implements TextHandler {

        @Override
        public void handle(String text) {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    boolean flag = true;
                    // 等待语音指令界面关闭后再弹出彩蛋
                    while (flag) {
                        try {
                            Thread.sleep(300);
                            LogUtils.debug("IflytekOrderActivity.isShow = " + IflytekOrderActivity.isShowing);
                            if (!IflytekOrderActivity.isShowing) {
                                flag = false;
                                messageHandler.sendEmptyMessage(3);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Matches message 3 of messageHandler, except that a logged-in user with no service gets no
     * dialog and no login screen.
     */
    View.OnClickListener eggClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (LoginUtil.checkLogin(PlaySearchActivity.this)) {
                if (PlayServiceHelper.getAudioPlayService() != null)
                    new EggRecordDialog().showEggDialog(PlaySearchActivity.this, PlayServiceHelper
                            .getAudioPlayService().getCurrentAudio());
            } else {
                Intent intent = new Intent(PlaySearchActivity.this, MLoginActivity.class);
                startActivity(intent);
            }
        }
    };

}
