/*
 * Runs as an Android service that owns playback: callers set the target index, the play-state code
 * and the change flags, then start the service, and onStartCommand queues one PlayThread pass on a
 * single-thread executor to drive the player engine. Two queues are kept, one for the RADIO play
 * type and one for every other type, and getPlayList picks between them by the current play type,
 * so every list operation follows that field. Results come back through messageHandler, which
 * notifies weakly held listeners, refreshes the progress timer, the notification and the media
 * session, saves the last list and position, and may start loading more items. On creation the
 * last list is restored on the same executor before any play pass can run.
 */
package cn.com.jallatec.xiaoka.music.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.callback.CallInfo;
import cn.com.jallatec.xiaoka.callback.CallbackRegistry;
import cn.com.jallatec.xiaoka.constant.AppTypeName;
import cn.com.jallatec.xiaoka.constant.CallType;
import cn.com.jallatec.xiaoka.music.IAudioPlayService;
import cn.com.jallatec.xiaoka.music.MusicCallback;
import cn.com.jallatec.xiaoka.music.MusicListener;
import cn.com.jallatec.xiaoka.music.cache.AudioCacheImpl;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.db.PlayRecordDbUtil;
import cn.com.jallatec.xiaoka.music.domain.AlbumInfo;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.domain.CategoryInfo;
import cn.com.jallatec.xiaoka.music.listener.PlayItemListener;
import cn.com.jallatec.xiaoka.music.listener.PlayListListener;
import cn.com.jallatec.xiaoka.music.listener.PlayListPageListener;
import cn.com.jallatec.xiaoka.music.listener.PlayTypeListener;
import cn.com.jallatec.xiaoka.music.listener.PlaybackTimeListener;
import cn.com.jallatec.xiaoka.music.listener.ProgressListener;
import cn.com.jallatec.xiaoka.music.listener.VolumeListener;
import cn.com.jallatec.xiaoka.music.player.MusicPlayerEngine;
import cn.com.jallatec.xiaoka.music.player.legacy.LegacyPlayerEngine;
import cn.com.jallatec.xiaoka.music.player.sdk.SdkPlayerEngine;
import cn.com.jallatec.xiaoka.music.utils.AudioBeanFormat;
import cn.com.jallatec.xiaoka.music.utils.ServerLocalDataUtil;
import cn.com.jallatec.xiaoka.music.utils.AudioRecommender;
import cn.com.jallatec.xiaoka.music.utils.KuwoRequest;
import cn.com.jallatec.xiaoka.music.utils.LeachBroUtil;
import cn.com.jallatec.xiaoka.music.utils.PlayController;
import cn.com.jallatec.xiaoka.music.utils.PlayListUtil;
import cn.com.jallatec.xiaoka.music.view.PlaybackService;
import cn.com.jallatec.xiaoka.receiver.MediaButtonEventReceiver;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 音频的播放服务类。实现本地播放、缓存播放
 */
public class AudioPlayService extends Service implements MusicCallback, IAudioPlayService {
    /**
     * Chosen once in onCreate by API level and used by the play pass, the progress task and the
     * time getters; those getters return 0 while it is null.
     */
    private MusicPlayerEngine playerEngine;
    /**
     * Single worker, so restorePlayList and every PlayThread pass run one after another in
     * submission order, never at the same time.
     */
    private ExecutorService executor;
    /**
     * One reused instance: the executor calls its run method directly, so it is never started as a
     * thread of its own, and each submission is one pass over the current field values.
     */
    private Thread playThread;

    /**
     * Set by callers before a pass; the pass turns it into one MSG_STATE and clears it.
     */
    private boolean stateChanged;
    /**
     * Set through setAudioChanged; the next pass turns it into one MSG_POSITION and clears it.
     */
    private boolean audioChanged;
    //当前播放音频
    private AudioBean currentAudio;

    /**
     * Set by switchPlayType on a real type change; the next pass turns it into one MSG_PLAY_TYPE
     * and clears it.
     */
    private boolean playTypeChanged;
    /**
     * Queue for every play type except RADIO; this is the list that MSG_CHANGE_PLAY_LIST saves
     * through PlayRecordDbUtil.
     */
    private List<AudioBean> musicPlayList = new ArrayList<>();

    //准备播放的位置
    private int preparePosition = 0;
    //当前播放位置
    private int playPosition = -1;
    /**
     * Queue used only while playType is RADIO; for radio only the broadcast id and a flag are
     * saved, not the list itself.
     */
    private List<AudioBean> radioPlayList = new ArrayList<>();

    //是否正在准备播放声音
    private boolean preparing = false;
    //是否正在加载播放列表
    private boolean loadingPlayList = false;


    //播放状态（1播放 2暂停 3停止 4继续）
    private int playState = 0;
    //播放模式
    private int playMode = 3;

    //播放状态监听器列表
    private List<WeakReference<PlayListPageListener>> playStateListeners =
            new ArrayList<WeakReference<PlayListPageListener>>();
    //播放模式监听器列表
    private List<WeakReference<VolumeListener>> modeListeners =
            new ArrayList<>();
    //播放切换监听器列表
    private List<WeakReference<PlayItemListener>> audioChangeListeners =
            new ArrayList<>();
    //播放类型切换监听器列表
    private List<WeakReference<PlayTypeListener>> playTypeListeners =
            new ArrayList<>();
    //播放列表记录监听器列表
    private List<WeakReference<PlayListListener>> playListListeners =
            new ArrayList<WeakReference<PlayListListener>>();

    //播放进度监听器列表
    private List<WeakReference<PlaybackTimeListener>> progressListeners =
            new ArrayList<WeakReference<PlaybackTimeListener>>();

    /**
     * Selects which queue getPlayList returns, so changing it alone switches every list operation
     * over to the other queue.
     */
    private PlayerConstant.PlayType playType = PlayerConstant.PlayType.DEFAULT;
    /**
     * Source for RECOMMEND_CATEGROY page loads; loading is skipped while it is null or lacks an id
     * or a source.
     */
    private CategoryInfo categoryInfo = null;
    /**
     * Source for RECOMMEND_ALBUM page loads; a nextPage of -1 means no further page is requested.
     */
    private AlbumInfo albumInfo = null;

    /**
     * Created in initTimer and cancelled in onDestroy; a cancelled Timer accepts no new tasks.
     */
    private Timer timer;
    /**
     * Non-null only while the one-second progress poll is scheduled; startProgressTimer checks it
     * so the poll is not scheduled twice.
     */
    private TimerTask progressTask;
    private AudioManager audioManager;
    /**
     * The same instance is passed to requestAudioFocus and abandonAudioFocus, because AudioManager
     * matches a release to its request by listener.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;

    /**
     * Names the receiver that media button intents are routed to; it is enabled in
     * initMediaSession.
     */
    private ComponentName mediaButtonComponent;
    private MediaSessionCompat mediaSession;
    private PendingIntent mediaButtonIntent;

    /**
     * Main-looper handler on which the media session delivers its callbacks.
     */
    private Handler mainHandler;

    /**
     * Assigned in onCreate only when the configured music notification is a PlaybackService; every
     * use checks it for null.
     */
    PlaybackService notificationView;

    /**
     * Returns the same LocalBinder to every client, which gives in-process callers direct access
     * to this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Order matters here: notificationView is set before startForegroundNotification so
     * buildNotification can use it, and the restore job is submitted before onStartCommand can
     * queue a play pass, so every pass sees the restored list.
     */
    @Override
    public void onCreate() {
        LogUtils.info("[AudioPlayService.onCreate]");
        MusicListener musicListener = AppConfig.getInstance().getUserInfo().getMusicNotification();
        LogUtils.debug("musicNotificationEcax=" + musicListener);
        // instanceof is already false for null; any other kind of listener leaves notificationView
        // null, and going foreground then uses an empty Notification.
        if (musicListener != null && musicListener instanceof PlaybackService) {
            notificationView = (PlaybackService) musicListener;
        }
        // API 16 and above use SdkPlayerEngine; older devices fall back to LegacyPlayerEngine.
        if (Build.VERSION.SDK_INT >=16) {
            playerEngine = new SdkPlayerEngine(this);
        } else {
            playerEngine = new LegacyPlayerEngine();
        }

        executor = Executors.newSingleThreadExecutor();
        playThread = new PlayThread();

        /*
         * 在后台线程恢复上次的播放列表
         */
        executor.submit(new Runnable() {
            @Override
            public void run() {
                restorePlayList();
            }
        });

        startForegroundNotification();

        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audioFocusListener = new AudioFocusListener();


        initMediaSession();

        // Must happen before any MSG_STATE reaches startProgressTimer, which schedules its task on
        // this timer.
        initTimer();
    }

    /**
     * Each start command queues one play pass. When the state code is 1 or 4, focus is requested
     * first, and a refused request queues nothing: the state stays set but no sound starts. Pause,
     * stop and idle codes are queued without asking for focus.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.info("AudioPlayService.onStartCommand");

        if (isPlaying()) {
            LogUtils.debug("is prepared play");
            // Uses the same listener object as abandonAudioFocus, so the grant and the release
            // pair up.
            int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            LogUtils.debug("result=" + result);
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result) {
                LogUtils.debug("focus granted");
                // Media button routing is claimed only once focus is granted; onDestroy
                // unregisters it again.
                audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
                executor.submit(playThread);
            } else {
                LogUtils.error("focus not granted");
            }
        } else {
            LogUtils.debug("pause or stop play");
            executor.submit(playThread);
        }
        LogUtils.info("AudioPlayService 服务启动完毕");
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // never read here, so a null intent on restart is not a problem.
        return START_STICKY;
    }

    /**
     * Builds the MediaSessionCompat that receives transport controls and media buttons. It
     * advertises play, pause, stop, skip and fast-forward, and it routes button intents back
     * through MediaButtonEventReceiver.
     */
    private void initMediaSession() {
        mediaButtonComponent = new ComponentName(getPackageName(), MediaButtonEventReceiver.class.getName());

        // Enables the receiver component at runtime without killing the app, so the PendingIntent
        // below has a live target.
        getPackageManager().setComponentEnabledSetting(mediaButtonComponent,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        Intent mediaButtonIndent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIndent.setComponent(mediaButtonComponent);

        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0 for this
        // intent, so each onCreate hands the session a fresh one.
        mediaButtonIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIndent, PendingIntent.FLAG_CANCEL_CURRENT);

        mainHandler = new Handler(Looper.getMainLooper());

        mediaSession = new MediaSessionCompat(this, "mbr", mediaButtonComponent, null);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setMediaButtonReceiver(mediaButtonIntent);

        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE |
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_PAUSE |
                PlaybackStateCompat.ACTION_FAST_FORWARD;

        // Only the allowed actions are set here; the state and position are filled in later by
        // updateRemotePlayInfo.
        PlaybackStateCompat stateBuilder = new PlaybackStateCompat.Builder().setActions(actions).build();
        mediaSession.setPlaybackState(stateBuilder);

        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent intent) {

                // A null intent is reported as unhandled.
                if (intent == null) {
                    return false;
                } else {
                    LogUtils.debug("onMediaButtonEvent intent=" + intent + ", action=" + intent.getAction()
                            + ", keyEvent=" + intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
                    // Button intents go to a new MediaButtonEventReceiver instance, called
                    // directly on the main thread. Returning true marks the event as handled, so
                    // the compat default handling does not also run.
                    if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                        MediaButtonEventReceiver receiver = new MediaButtonEventReceiver();
                        receiver.onReceive(getApplicationContext(), intent);
                        return true;
                    } else {
                        return super.onMediaButtonEvent(intent);
                    }
                }
            }
        }, mainHandler);

        // Activated here and again in updateRemotePlayInfo, since an inactive session does not
        // receive controls.
        if (!mediaSession.isActive()) {
            mediaSession.setActive(true);
        }
    }

    /**
     * Pushes the state, position and track metadata of the current audio to the media session.
     * Called on each MSG_STATE, and does nothing while no audio is current.
     */
    private void updateRemotePlayInfo() {
        LogUtils.debug("updateRemotePlayInfo");
        AudioBean audioBean = getCurrentAudio();
        if (audioBean == null) {
            LogUtils.debug("audioBean is null");
            return;
        }

        if (!mediaSession.isActive()) {
            mediaSession.setActive(true);
        }

        // 更新播放状态和进度
        PlaybackStateCompat.Builder playbackStateBuilder = new PlaybackStateCompat.Builder();
        // Mapping: codes 1 and 4 give PLAYING, code 2 stays PAUSED, and 0 or 3 give STOPPED; for
        // example, state 3 after a stop reports STOPPED at the engine's current time.
        int state = PlaybackStateCompat.STATE_PAUSED;
        if (isPlaying()) {
            state = PlaybackStateCompat.STATE_PLAYING;
        } else if (getPlayState() != 2) {
            state = PlaybackStateCompat.STATE_STOPPED;
        }
        // The position is the engine's current time cast to int, with speed 1 for normal playback.
        playbackStateBuilder.setState(state, getCurrentPlayTime(), 1);
        mediaSession.setPlaybackState(playbackStateBuilder.build());

        // 更新歌曲信息
        MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, audioBean.title);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, audioBean.artist);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, audioBean.artist);
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, audioBean.albumName);
        // duration is the value the play pass stored from the engine right after the play call.
        metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, audioBean.duration);
        mediaSession.setMetadata(metadataBuilder.build());

    }

    /**
     * 恢复上次记录的播放列表（广播、音乐或私人推荐缓存）
     */
    private void restorePlayList() {
        // Reads four keys from the play_list_config preferences; a missing position defaults to -1
        // and a missing type defaults to the DEFAULT type code.
        String lastIsRadioPlay = SpHelper.getString2(this, "play_list_config", "last_is_radio_play");
        String radioId = SpHelper.getString2(this, "play_list_config", "radio_id");
        int historyPosition = SpHelper.getInt2(this, "play_list_config", "current_play_position", -1);
        int playTypeInt = SpHelper.getInt2(this, "play_list_config", "current_play_type",
                PlayerConstant.PlayType.DEFAULT.getType());
        LogUtils.debug("playList history position=" + historyPosition + ", playTypeInt=" + playTypeInt
                + ", isLastRadioPlay=" + lastIsRadioPlay + ", broadcastId=" + radioId);
        // The whole restore is skipped when the saved play type is RADIO, so radio recovery
        // depends on the last_is_radio_play flag being "1" while a non-radio type is saved.
        if (playTypeInt != PlayerConstant.PlayType.RADIO.getType()) {
            // Radio recovery takes priority over music recovery when the flag is "1" and a radio
            // id was saved.
            if (StringUtil.isNotEmpty(lastIsRadioPlay) && "1".equals(lastIsRadioPlay) && StringUtil.isNotEmpty(radioId)) {
                LogUtils.debug("radio Recover");
                Map<String, Object> map = PlayListUtil.getBroadcastProgramList(radioId);
                if (map != null && !map.isEmpty() && map.containsKey("programList")) {
                    List list = (List) map.get("programList");
                    int pos = (Integer) map.get("pos");
                    LogUtils.debug("广播分类节目单AudioBean列表position=：" + pos + ", audioList=" + list);
                    // An out-of-range saved index falls back to the first program; for example,
                    // pos 7 in a 5-item list becomes 0.
                    if (pos < 0 || pos >= list.size()) {
                        pos = 0;
                    }
                    // playType is set before getPlayList is called, so the clear and addAll below
                    // land in the radio queue rather than the music queue.
                    playType = PlayerConstant.PlayType.RADIO;
                    playPosition = pos;
                    preparePosition = pos;
                    currentAudio = (AudioBean) list.get(playPosition);
                    getPlayList().clear();
                    getPlayList().addAll(list);
                }
            } else {
                LogUtils.debug("music Recover");
                // A negative saved position, the default -1, means there is no music history; only
                // then is the private recommend cache tried.
                if (historyPosition >= 0) {
                    List list = PlayRecordDbUtil.queryPlayList();
                    PlayerConstant.PlayType historyType = PlayerConstant.PlayType.getType(playTypeInt);
                    LogUtils.debug("playList history list.size=" + list.size() + ", playTypeTemp=" + historyType);
                    // Restores only when the saved index fits the stored list and the type code
                    // maps to a known type; for example, index 5 with a 3-item list leaves all
                    // fields at their defaults.
                    if (historyPosition < list.size() && historyType != null) {
                        LogUtils.debug("playList history 数据合法，开始恢复playList");
                        playType = historyType;
                        playPosition = historyPosition;
                        preparePosition = historyPosition;
                        currentAudio = (AudioBean) list.get(playPosition);
                        getPlayList().clear();
                        getPlayList().addAll(list);
                    }
                } else {
                    AppTypeName appTypeName = AppConfig.getInstance().getAppInfo().getAppType();
                    LogUtils.debug("appTypeName=" + appTypeName);
                    // Only the HUI_TING app type falls back to the recommend cache, starting at
                    // its first item.
                    if (AppTypeName.HUI_TING == appTypeName) {
                        LogUtils.debug("private recommend cache");
                        List<AudioBean> list = AudioCacheImpl.getInstance().getAudioRecommend();
                        if (list != null && list.size() > 0) {
                            LogUtils.debug("private recommend cache size=" + list.size());
                            playType = PlayerConstant.PlayType.RECOMMEND;
                            playPosition = 0;
                            preparePosition = 0;
                            currentAudio = list.get(playPosition);
                            getPlayList().clear();
                            getPlayList().addAll(list);
                        }
                    }
                }
            }
        }
    }

    /**
     * One pass applies the current playState code to the engine, then turns each set change flag
     * into a handler message. Callers set preparePosition, playState and the flags before queuing
     * it; the fields are read when the pass runs, not captured earlier.
     */
    class PlayThread extends Thread {
        @Override
        public void run() {
            LogUtils.info("[AudioPlayService.PlayThread]"
                    + " stateChange=" + stateChanged
                    + ", state=" + playState
                    + ", audioChange=" + audioChanged
                    + ", positionPlaying=" + playPosition
                    + ",positionPreparePlay=" + preparePosition
                    + ", size=" + getPlayList().size()
                    + ",playType=" + playType);


            try {
                // Codes: 1 starts the item at preparePosition, 2 pauses, 3 stops and releases
                // focus, 4 resumes; any other code only delivers pending flag messages.
                switch (playState) {
                    case 1:
                        if (null != getPlayList()) {

                            String playUrl;
                            preparing = true;
                            // An empty queue, or an index outside 0 to size-1, skips playback
                            // silently, but the flag messages below still go out.
                            if (preparePosition >= 0 && getPlayList().size() > 0
                                    && preparePosition < getPlayList().size()) {
                                AudioBean temp = getPlayList().get(preparePosition);
                                LogUtils.debug("temp=" + temp);
                                // Returning here, as at the other returns below, also skips the
                                // flag block, so any set flags stay set until a later pass.
                                if (null == temp || StringUtil.isEmpty(temp.aid)) {
                                    LogUtils.error("AudioPlayService 播放数据不合法");
                                    return;
                                }

                                // The bean is normalized before its URLs are read.
                                AudioBeanFormat.normalizeBean(temp);

                                LogUtils.debug("from=" + temp.from + ", playUrl=" + temp.playurl +
                                        ", localPlayUrl=" + temp.local_playUrl);

                                // A local file URL takes precedence over the stored network URL.
                                if (StringUtil.isNotEmpty(temp.local_playUrl)) {
                                    playUrl = temp.local_playUrl;
                                } else if (StringUtil.isNotEmpty(temp.playurl)) {
                                    playUrl = temp.playurl;
                                } else {
                                    playUrl = null;
                                }
                                // A missing URL is allowed only for items whose from is "1"; those
                                // get a link fetched at play time below.
                                if (StringUtil.isEmpty(playUrl) && !"1".equals(temp.from)) {
                                    LogUtils.error("playUrl不能为空");
                                    return;
                                }

                                // The position is committed only after validation, and MSG_STATE
                                // is posted before the engine is asked to play.
                                playPosition = preparePosition;

                                currentAudio = temp;
                                messageHandler.sendEmptyMessage(MSG_STATE);

                                // Items from "1" without a local copy always get a fresh link from
                                // getMusicLink, which replaces any stored playurl.
                                if ("1".equals(currentAudio.from)
                                        && StringUtil.isEmpty(currentAudio.local_playUrl)) {
                                    //实时请求酷我的url
                                    playUrl = KuwoRequest.getMusicLink(currentAudio.aid, null);
                                    LogUtils.debug("实时请求酷我的url=" + playUrl);
                                }
                                LogUtils.debug("playUrl=" + playUrl);
                                // The pass also stops when that request returns nothing; by this
                                // point playPosition and currentAudio already point at this item.
                                if (StringUtil.isEmpty(playUrl)) {
                                    LogUtils.error("2playUrl不能为空");
                                    return;
                                }

                                // The resolved URL is written back to the bean, which is the same
                                // object held in the queue.
                                currentAudio.playurl = playUrl;
                                // A progress code of 1 from the engine advances to the next track
                                // through PlayController; every other code is only logged.
                                playerEngine.play(playUrl, new ProgressListener() {

                                    @Override
                                    public void onProgressChanged(int progress) {
                                        LogUtils.debug("播放完毕自动下一首code=" + progress);
                                        if (progress == 1) {
                                            PlayController.getInstance().playNextTrack();
                                        }
                                    }
                                });

                                if (currentAudio != null) {
                                    // Duration is read right after the play call, so its value
                                    // depends on what the engine knows at that moment; both fields
                                    // receive it.
                                    currentAudio.duration = getDuration();
                                    currentAudio.currentPlayTime = getDuration();
                                    // Reported on a separate thread so recording the history does
                                    // not delay the pass.
                                    reportAudioPlay(currentAudio, getPlayType());
                                }
                            }
                        }
                        break;
                    case 2:
                        playerEngine.pause();
                        break;
                    case 3:
                        playerEngine.stop();
                        // Focus is released only on stop; pause keeps it.
                        audioManager.abandonAudioFocus(audioFocusListener);
                        break;
                    case 4:
                        playerEngine.resume();
                        break;
                    default:
                        break;
                }
                // 状态改变时发送状态改变消息
                if (stateChanged) {
                    // Each flag yields exactly one message and is cleared right after, so later
                    // passes do not resend it.
                    messageHandler.sendEmptyMessage(MSG_STATE);
                    stateChanged = false;
                }
                //音频播放内容改变
                if (audioChanged) {

                    messageHandler.sendEmptyMessage(MSG_POSITION);
                    LogUtils.debug("音频改变--");
                    audioChanged = false;
                }
                if (playTypeChanged) {
                    LogUtils.debug("播放类型改变 handler 发送playTypeChangeListenerList="
                            + playTypeListeners);
                    messageHandler.sendEmptyMessage(MSG_PLAY_TYPE);
                    playTypeChanged = false;
                }
                LogUtils.info("正在播放audioBean=" + currentAudio);
            } catch (Exception e) {
                // Errors from the engine, the network or the list are logged here rather than left
                // in the Future that submit returns and nobody reads.
                LogUtils.logError("AudioPlayService.PlayThread异常", e);
            }
            LogUtils.info("end [AudioPlayService.PlayThread]");
        }
    }

    /**
     * Toggles the code for a play/pause control without queuing a pass: 1 becomes 2, 2 becomes 4,
     * 4 becomes 2, and 0 or 3 become 1, which starts the item at preparePosition on the next pass.
     */
    public void changePlayState() {
        LogUtils.debug("AudioPlayService changePlayState ");

        if (playState == 1) {
            playState = 2;
            LogUtils.debug("AudioPlayService changePlayState if STATE_PLAY");
        } else if (playState == 2) {
            LogUtils.debug("AudioPlayService changePlayState if STATE_PAUSE");
            playState = 4;
        } else if (playState == 4) {
            LogUtils.debug("AudioPlayService changePlayState if STATE_CONTINUE");
            playState = 2;
        } else {
            LogUtils.debug("AudioPlayService changePlayState if STATE_PAUSE");
            playState = 1;
        }
    }

    /**
     * 添加播放状态监听器
     */
    public void addPlayStateListener(PlayListPageListener listener) {
        // Held weakly, so a collected listener drops out during the next walk of the list; adding
        // the same listener twice gives two entries.
        if (listener != null) {
            playStateListeners.add(new WeakReference<PlayListPageListener>(listener));
        }

    }

    /**
     * 移除播放状态监听器
     */
    public void removePlayStateListener(PlayListPageListener listener) {
        // Walks the list, dropping cleared references along the way, and removes only the first
        // entry for this listener.
        if (listener != null) {

            Iterator<WeakReference<PlayListPageListener>> it = playStateListeners.iterator();
            while (it.hasNext()) {
                WeakReference<PlayListPageListener> ref = it.next();

                if (ref != null && ref.get() != null) {
                    PlayListPageListener item = ref.get();
                    if (listener == item) {
                        it.remove();
                        break;
                    }

                } else {
                    it.remove();
                }
            }
        }
    }

    /**
     * 添加播放音频改变监听器
     */
    public void addAudioChangeListener(PlayItemListener listener) {
        // Weakly held like the other listeners; these are notified by MSG_POSITION.
        if (listener != null) {
            audioChangeListeners.add(new WeakReference<PlayItemListener>(listener));
        }

    }

    /**
     * 移除播放音频改变监听器
     */
    public void removeAudioChangeListener(PlayItemListener listener) {
        // Same rule as the other removals: cleared references are pruned and the loop stops after
        // the first match.
        if (listener != null) {
            Iterator<WeakReference<PlayItemListener>> it = audioChangeListeners.iterator();
            while (it.hasNext()) {
                WeakReference<PlayItemListener> ref = it.next();
                if (ref != null && ref.get() != null) {

                    PlayItemListener item = ref.get();
                    if (listener == item) {
                        it.remove();
                        break;
                    }

                } else {
                    it.remove();
                }
            }
        }
    }

    /**
     * 添加播放列表变更监听器
     */
    public void addPlayListListener(PlayListListener listener) {
        // These listeners are notified by MSG_CHANGE_PLAY_LIST with a copy of the active queue.
        if (listener != null) {
            playListListeners.add(new WeakReference<PlayListListener>(listener));
        }
    }

    /**
     * 移除播放列表变更监听器
     */
    public void removePlayListListener(PlayListListener listener) {
        // Cleared references are pruned, and the loop stops after the first match.
        if (listener != null) {
            Iterator<WeakReference<PlayListListener>> it = playListListeners.iterator();
            while (it.hasNext()) {
                WeakReference<PlayListListener> ref = it.next();
                if (ref != null && ref.get() != null) {
                    PlayListListener item = ref.get();
                    if (listener == item) {
                        it.remove();
                        break;
                    }

                } else {
                    it.remove();
                }
            }
        }
    }

    /**
     * 初始化进度更新定时器
     */
    public void initTimer() {
        // Must be called before startProgressTimer; because a Timer cancelled in onDestroy cannot
        // take new tasks, it is created once per service instance.
        timer = new Timer();
    }

    /**
     * 根据播放状态启动或停止进度更新定时器
     */
    public void refreshProgressTimer() {
        // Called on each MSG_STATE: state codes 1 and 4 keep the poll running, and every other
        // code stops it.
        if (isPlaying()) {
            startProgressTimer();
        } else {
            stopProgressTimer();
        }
    }

    /**
     * Schedules one polling task, first after 5 ms and then every 1000 ms on the Timer's own
     * thread; each run reads the duration, time and buffer values from the engine. A cancelled
     * TimerTask cannot be scheduled again, so a new one is built whenever the field is null.
     */
    public void startProgressTimer() {
        // This guard keeps repeated MSG_STATE handling from stacking several tasks.
        if (progressTask == null) {
            progressTask = new TimerTask() {
                @Override
                public void run() {
                    if (null != playerEngine) {
                        long duration = playerEngine.getDuration();
                        long playTime = playerEngine.getCurrentPlayTime();
                        long bufferPlayTime = playerEngine.getBufferPlayTime();
                        int bufferProgress = playerEngine.getBufferProgress();
                        notifyProgress(duration, playTime, bufferPlayTime, bufferProgress);
                    }

                }
            };
            timer.schedule(progressTask, 5, 1000);
        }
    }

    /**
     * 停止进度更新定时器
     */
    public void stopProgressTimer() {
        // cancel stops future runs, though a run already in progress finishes; clearing the field
        // lets the next start build a fresh task.
        if (progressTask != null) {
            progressTask.cancel();
        }
        progressTask = null;
    }

    /**
     * 通知进度监听器更新进度
     *
     * @param totalTime     音频总长度
     * @param currentTime   当前音频播放时间
     * @param playTime      如果是缓存播放的情况，等于当前播放时间（本地播放总长度）,否则为总长度
     * @param bufferPercent seek到位置的缓存按百分比计算
     */
    public synchronized void notifyProgress(long totalTime, long currentTime, long playTime, int bufferPercent) {
        // Synchronized with add and remove on this object because it runs on the Timer thread
        // while those run elsewhere; cleared references are removed during the walk.
        for (Iterator<WeakReference<PlaybackTimeListener>> iterator = progressListeners.iterator();
             iterator != null && iterator.hasNext(); ) {
            WeakReference<PlaybackTimeListener> listenerRef = iterator.next();
            if (listenerRef != null && listenerRef.get() != null) {
                PlaybackTimeListener listener = listenerRef.get();
                if (listener != null) {
                    // Called on the Timer thread, not the main thread.
                    listener.onPlaybackTimeChanged(totalTime, currentTime, playTime, bufferPercent);
                }
            } else {
                iterator.remove();
            }
        }
    }

    /**
     * 添加进度监听器
     */
    public synchronized void addProgressListener(PlaybackTimeListener listener) {
        // Synchronized so it cannot change the list while notifyProgress is iterating it.
        if (listener != null) {
            progressListeners.add(new WeakReference<PlaybackTimeListener>(listener));
        }

    }

    /**
     * 移除进度监听器
     */
    public synchronized void removeProgressListener(PlaybackTimeListener listener) {
        // Unlike the other remove methods, this loop does not stop at the first match, so every
        // entry for the listener is removed.
        if (listener != null) {
            Iterator<WeakReference<PlaybackTimeListener>> iterator = progressListeners.iterator();
            while (iterator != null && iterator.hasNext()) {
                WeakReference<PlaybackTimeListener> listenerRef = iterator.next();
                if (listenerRef != null && listenerRef.get() != null) {
                    PlaybackTimeListener item = listenerRef.get();
                    if (item == listener) {
                        iterator.remove();
                    }
                } else {
                    iterator.remove();
                }
            }

        }
    }

    /**
     * Releases the notification view, the focus and media button routing, the session, the timer
     * and the executor. After shutdown, queued passes still finish, but a new submit is rejected
     * with RejectedExecutionException.
     */
    @Override
    public void onDestroy() {
        LogUtils.info("AudioPlayService.onDestroy");
        if (notificationView != null) {
            notificationView.release();
        }

        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
            audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
        }

        if (mediaSession != null) {
            mediaSession.release();
        }

        if (timer != null) {
            timer.cancel();
        }
        if (executor != null) {
            executor.shutdown();
        }
    }

    /**
     * Sets playTypeChanged only on an actual change, so the next pass sends MSG_PLAY_TYPE, which
     * also resets playMode to 3; a null type or the same type is ignored.
     */
    private void switchPlayType(PlayerConstant.PlayType type) {
        LogUtils.debug("播放类型改变：改变前：" + getPlayType() + ", 改变后：" + type);
        if (null != type) {
            if (type != getPlayType()) {
                setPlayType(type);
                setPlayTypeChanged(true);
            }
        }
    }

    /**
     * 重新选择播放源(不同播放来源播放列表分别记录)
     */
    public void replacePlayList(List<AudioBean> audioList, PlayerConstant.PlayType type) {
        // The type is switched first, so the clear and addAll act on the queue of the new type; a
        // null or empty list leaves that queue empty. Nothing is played here, and
        // MSG_CHANGE_PLAY_LIST broadcasts and saves the result.
        switchPlayType(type);
        getPlayList().clear();
        if (audioList != null && audioList.size() > 0) {
            getPlayList().addAll(audioList);
        }

        LogUtils.debug("playType=" + playType + ", musicList=" + musicPlayList.size() + ", radioList=" + radioPlayList.size());
        messageHandler.sendEmptyMessage(MSG_CHANGE_PLAY_LIST);
    }

    /**
     * 添加播放列表
     *
     * @return 添加播放位置
     */
    public int addPlayList(AudioBean audioBean, PlayerConstant.PlayType type) {
        // Inserts right after the playing item: playPosition 2 gives 3, and the initial -1 gives
        // 0. The returned index is where the item now sits, or its existing index if it was
        // already queued.
        int position = getPlayPosition() + 1;
        return insertPlayList(audioBean, position, type);
    }

    /**
     * 插入播放列表
     *
     * @param position 插入位置，小于等于0时插入到列表开头
     * @return 添加播放位置
     */
    public int insertPlayList(AudioBean audioBean, int position, PlayerConstant.PlayType type) {
        // Stays -1, and nothing changes, when the bean, its aid or the type is missing.
        int positionRtn = -1;
        if (null != audioBean && StringUtil.isNotEmpty(audioBean.aid) && null != type) {
            LogUtils.info("AudioPlayService#addPlayList playList.size=" + getPlayListSize()
                    + ", audioBean.aid=" + audioBean.aid + ", position=" + position + ", newPlayType=" + type);
            List<AudioBean> currentPlayList;
            // Crossing between RADIO and any other type switches queues. Leaving radio clears the
            // saved radio flag and reloads the saved music list on the calling thread; the bean is
            // then looked up in the queue of the new type.
            if (isRadioPlayTypeChange(type)) {
                if (type != PlayerConstant.PlayType.RADIO) {
                    LogUtils.debug("传统广播——》音乐");
                    SpHelper.putString(this, "play_list_config", "last_is_radio_play", "0");
                    restorePlayList();
                }
                switchPlayType(type);
                positionRtn = findSameAudioPosition(audioBean);
                if (positionRtn == -1) {
                    positionRtn = -1;
                }
                currentPlayList = getPlayList();
            } else {
                currentPlayList = getPlayList();
                // Clamped to the range 0 to size; for example, 9 in a 4-item list becomes 4, which
                // is an append.
                if (position <= 0) {
                    position = 0;
                } else if (position > currentPlayList.size()) {
                    position = currentPlayList.size();
                }
                // Moving into or out of RECOMMEND empties the music queue and resets the current
                // audio, so the bean becomes the only item, at index 0. Both types here are on the
                // same side of RADIO, so the cleared list is the one that stays active after
                // switchPlayType.
                if (isRecommendPlayTypeChange(type)) {
                    LogUtils.debug("isRecommendPlayTypeChange");
                    //当前播放列表是推荐或取过来的是推荐列表
                    currentPlayList.clear();
                    clearCurrentAudio();
                    positionRtn = -1;
                    position = 0;
                } else {
                    LogUtils.debug("isSamePlayType");
                    //查找要播放的音频是否已存在
                    positionRtn = findSameAudioPosition(audioBean);
                    if (positionRtn == -1) {
                        positionRtn = -1;
                    }
                }
                switchPlayType(type);
            }
            // When the bean is not found, it is inserted and the list change is posted. In the
            // radio branch the position was not clamped above, so positions past the end or below
            // 1 are bounded here instead.
            if (positionRtn == -1) {
                LogUtils.debug("positionRtn=" + positionRtn + ", currentPlayList.size()=" + currentPlayList.size());
                if (currentPlayList != null) {
                    if (position > 0) {
                        if (position > currentPlayList.size()) {
                            positionRtn = currentPlayList.size();
                        } else {
                            positionRtn = position;
                        }
                    } else {
                        positionRtn = 0;
                    }
                    currentPlayList.add(positionRtn, audioBean);
                }

                //播放列表变更
                messageHandler.sendEmptyMessage(MSG_CHANGE_PLAY_LIST);
            }

        }
        LogUtils.debug("positionRtn=" + positionRtn);
        return positionRtn;
    }

    /**
     * A linear scan of the active queue. It returns the first index whose aid equals the bean's
     * aid, or whose playurl equals the bean's non-empty playurl, and -1 when nothing matches or
     * the bean has no aid.
     */
    public int findSameAudioPosition(AudioBean audioBean) {

        if (null == audioBean || StringUtil.isEmpty(audioBean.aid)) {
            return -1;
        }
        int position = -1;
        List<AudioBean> list = getPlayList();
        AudioBean temp = null;
        for (int i = 0; i < list.size(); i++) {

            temp = list.get(i);
            if (temp != null
                    && audioBean.aid.equals(temp.aid)
                    || (StringUtil.isNotEmpty(audioBean.playurl) && audioBean.playurl.equals(temp.playurl))) {
                position = i;
                LogUtils.debug("找到同一首歌position=" + position + ", bean=" + temp);
                break;
            }
        }
        LogUtils.debug("findPlayListSameAudio position=" + position);
        return position;
    }

    /**
     * Called after every MSG_STATE. For the three recommend types it starts a background fetch
     * once the playing index is within the last two items, for example position 8 or 9 in a
     * 10-item queue, and it sets loadingPlayList so repeated state messages don't start another.
     * The flag is cleared when MSG_CHANGE_PLAY_LIST is handled, or through setLoadingPlayList.
     */
    public void loadMorePlayList() {
        LogUtils.debug("getMorePlayList start isLoadingPlayList=" + loadingPlayList + ", playPos=" + getPlayPosition() + ", size=" + getPlayListSize());
        if (getPlayType() == PlayerConstant.PlayType.RECOMMEND_ALBUM) {
            LogUtils.debug("perpare loading more RECOMMEND_ALBUM");
            if (getPlayPosition() >= getPlayListSize() - 2 && !loadingPlayList) {
                final AlbumInfo albumInfo = getAlbumInfo();
                LogUtils.debug("albumInfo=" + albumInfo);
                // Paging stops once nextPage is -1, or when the album lacks an id or a source.
                if (null != albumInfo && StringUtil.isNotEmpty(albumInfo.albumId)
                        && StringUtil.isNotEmpty(albumInfo.from)
                        && albumInfo.nextPage != -1) {

                    LogUtils.error("RECOMMEND_ALBUM  next playList");
                    loadingPlayList = true;
                    // The fetch and the update run on a new plain thread, not on the play
                    // executor.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            List<AudioBean> list = AudioRecommender.getAlbumRecommendMore(albumInfo);
                            PlayListUtil.updatePlayList(list, true);
                        }
                    }).start();
                } else {
                    LogUtils.debug("RECOMMEND_ALBUM no more data");
                }
            }
        } else if (getPlayType() == PlayerConstant.PlayType.RECOMMEND_CATEGROY) {
            LogUtils.debug("perpare loading more RECOMMEND_CATEGROY");
            if (getPlayPosition() >= getPlayListSize() - 2 && !loadingPlayList) {
                final CategoryInfo categoryInfo = getCategoryInfo();
                LogUtils.debug("categoryInfo=" + categoryInfo);
                // Category paging has no end-of-pages field; it needs only an id and a source.
                if (null != categoryInfo && StringUtil.isNotEmpty(categoryInfo.categroyId)
                        && StringUtil.isNotEmpty(categoryInfo.categoryFrom)
                ) {

                    LogUtils.error("RECOMMEND_CATEGROY  next playList");
                    loadingPlayList = true;
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            List<AudioBean> list = AudioCacheImpl.getInstance().getCategoryRecommend(categoryInfo);
                            PlayListUtil.updatePlayList(list, true);
                        }
                    }).start();
                }
            }
        } else if (getPlayType() == PlayerConstant.PlayType.RECOMMEND) {
            LogUtils.debug("perpare loading more RECOMMEND");
            // From the second item on, the next recommend batch is prefetched whenever no
            // audio_recommend cache entry exists; this prefetch does not check loadingPlayList.
            if (getPlayPosition() >= 1) {
                //缓存下一批推荐数据
                if (!AudioCacheImpl.getInstance().hasCache("audio_recommend")) {
                    LogUtils.debug("load AUDIO_RECOMMEND cache");
                    new Thread(new Runnable() {

                        @Override
                        public void run() {

                            AudioCacheImpl.getInstance().cacheNextAudioRecommend();
                        }
                    }).start();
                }
            }
            // Same last-two-items rule as above; for example, a 3-item queue loads more once
            // position 1 is reached.
            if (getPlayPosition() >= getPlayListSize() - 2 && !loadingPlayList) {

                LogUtils.error("RECOMMEND  next playList");
                loadingPlayList = true;
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        List<AudioBean> list = AudioCacheImpl.getInstance().getAudioRecommend();
                        PlayListUtil.updatePlayList(list, true);
                    }
                }).start();
            }
        }
    }

    /**
     * 判断广播类型是否改变
     */
    public boolean isRadioPlayTypeChange(PlayerConstant.PlayType newType) {
        // True only when exactly one of the current and new types is RADIO; RADIO to RADIO, or one
        // non-radio type to another, gives false.
        boolean result = (getPlayType() == PlayerConstant.PlayType.RADIO
                && newType != PlayerConstant.PlayType.RADIO)
                || (getPlayType() != PlayerConstant.PlayType.RADIO
                && newType == PlayerConstant.PlayType.RADIO);
        LogUtils.debug("isRadioPlayTypeChange=" + result);
        return result;
    }

    /**
     * 判断推荐类型是否改变
     */
    public boolean isRecommendPlayTypeChange(PlayerConstant.PlayType newType) {
        // The same one-side test for RECOMMEND: RECOMMEND to RECOMMEND_ALBUM gives true, and
        // RECOMMEND_ALBUM to RECOMMEND_CATEGROY gives false.
        boolean result = (getPlayType() == PlayerConstant.PlayType.RECOMMEND
                && newType != PlayerConstant.PlayType.RECOMMEND)
                || (getPlayType() != PlayerConstant.PlayType.RECOMMEND
                && newType == PlayerConstant.PlayType.RECOMMEND);
        LogUtils.debug("isRecommendPlayTypeChange=" + result);
        return result;
    }

    /**
     * 设置当前播放位置
     */
    public void setPlayPosition(int position) {
        // Sets the committed index directly; the play pass overwrites it from preparePosition
        // whenever it starts an item.
        this.playPosition = position;
    }

    public void setPreparePosition(int preparePosition) {
        // Target index for the next code-1 pass; it is checked against the queue bounds only at
        // that point.
        this.preparePosition = preparePosition;
    }

    public int getPlayListSize() {
        // Size of the active queue only, which is the radio or the non-radio queue depending on
        // playType.
        List<AudioBean> currentPlayList = getPlayList();
        if (currentPlayList == null) {
            return 0;
        } else {
            return currentPlayList.size();
        }
    }

    /**
     * 获取当前播放列表
     */
    public List<AudioBean> getPlayList() {
        // Returns the live list, not a copy, so a caller's changes affect the queue; the null
        // checks recreate a list if a field was set to null.
        List<AudioBean> currentPlayList = null;

        if (getPlayType() == PlayerConstant.PlayType.RADIO) {
            if (radioPlayList == null) {
                radioPlayList = new ArrayList<>();
            }
            currentPlayList = radioPlayList;

            LogUtils.debug("RADIO playList");
        } else {
            if (musicPlayList == null) {
                musicPlayList = new ArrayList<>();
            }
            currentPlayList = musicPlayList;
            LogUtils.debug("Music playList");
        }
        return currentPlayList;
    }

    public List<AudioBean> getPlayListCopy() {
        // Listeners receive this snapshot, so later changes to the queue do not alter a list they
        // hold.
        return (getPlayList() == null || getPlayList().size() == 0) ? new ArrayList<AudioBean>()
                : new ArrayList<AudioBean>(getPlayList());
    }

    public AlbumInfo getAlbumInfo() {
        return albumInfo;
    }


    public CategoryInfo getCategoryInfo() {
        return categoryInfo;
    }

    public boolean isLoadingPlayList() {
        return loadingPlayList;
    }

    /**
     * Also cleared by MSG_CHANGE_PLAY_LIST; while it stays true, loadMorePlayList starts no page
     * loads.
     */
    public void setLoadingPlayList(boolean loadingPlayList) {
        this.loadingPlayList = loadingPlayList;
    }

    public boolean isStateChanged() {
        return stateChanged;
    }

    public int getPlayState() {
        return playState;
    }

    public int getPlayMode() {
        return playMode;
    }

    public PlayerConstant.PlayType getPlayType() {
        return playType;
    }

    /**
     * 根据type进行播放类型切换
     */
    public void setPlayType(PlayerConstant.PlayType type) {
        // Sets only the field: unlike switchPlayType, it sets no playTypeChanged flag.
        this.playType = type;
    }

    public AudioBean getCurrentAudio() {
        return currentAudio;
    }

    public int getPreparePosition() {
        return preparePosition;
    }

    public int getPlayPosition() {
        return playPosition;
    }

    public void setPlayState(int state) {
        // Only stored here; it takes effect when the next play pass runs.
        this.playState = state;
    }

    public void setPlayMode(int mode) {
        // playMode is reset to 3 whenever a MSG_PLAY_TYPE is handled.
        this.playMode = mode;
    }

    public void setStateChanged(boolean stateChanged) {
        this.stateChanged = stateChanged;
    }

    public void setPlayTypeChanged(boolean playTypeChanged) {
        this.playTypeChanged = playTypeChanged;
    }

    /**
     * 是否处于正在播放或播放暂停之后
     */
    public boolean isPlaying() {
        // Code 4 counts as playing, so a resumed item is treated as playing by the focus request,
        // the timer and the media session.
        return getPlayState() == 1
                || getPlayState() == 4;
    }

    public boolean isPaused() {
        return getPlayState() == 2;
    }

    public int getDuration() {
        // The engine's value is cast to int, and 0 is returned when no engine exists yet.
        return null != playerEngine ? (int) playerEngine.getDuration() : 0;
    }

    public int getCurrentPlayTime() {
        return null != playerEngine ? (int) playerEngine.getCurrentPlayTime() : 0;
    }

    /**
     * 清除当前播放音频item
     */
    public void clearCurrentAudio() {
        // Back to the field defaults: no audio, prepare index 0 and no committed index, so the
        // next code-1 pass starts from the first item in the queue.
        currentAudio = null;
        preparePosition = 0;
        playPosition = -1;
    }

    /**
     * Writes play history on a new thread; RECOMMEND plays are also stored through LeachBroUtil
     * under the key leach_brocast.
     */
    private void reportAudioPlay(final AudioBean audioBean, final PlayerConstant.PlayType type) {
        if (audioBean != null) {

            new Thread() {
                @Override
                public void run() {
                    if (type == PlayerConstant.PlayType.RECOMMEND) {
                        LeachBroUtil.insertBroadcast(currentAudio, "leach_brocast");
                    }
                    ServerLocalDataUtil.insertPlayHistory(currentAudio);
                }
            }.start();
        }
    }

    /**
     * 设置播放音频改变状态
     */
    public void setAudioChanged(boolean isChanged) {
        // Consumed by the next pass, which posts MSG_POSITION and clears the flag; that message
        // also saves the position.
        this.audioChanged = isChanged;
    }

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the service, and every listener call and save below runs there. The play pass and
     * the list methods post to it; each case walks its weak listener list and prunes cleared
     * entries.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {

            LogUtils.info("[AudioPlayService.handleMessage] what="
                    + msg.what);
            switch (msg.what) {
                case MSG_STATE:

                    for (Iterator<WeakReference<PlayListPageListener>> it
                         = playStateListeners.iterator(); it.hasNext(); ) {
                        WeakReference<PlayListPageListener> ref = it.next();
                        if (ref != null && ref.get() != null) {

                            PlayListPageListener listener = ref.get();
                            if (listener != null) {
                                // State listeners receive the state code, the mode, a list copy
                                // and the committed index together.
                                listener.onPlayListPageLoaded(playState, playMode, getPlayListCopy(), playPosition);
                            }
                        } else {
                            it.remove();
                        }
                    }
                    // The timer, the notification, the session and the page loading are all
                    // refreshed on each state message, in this order.
                    refreshProgressTimer();

                    //通知状态栏播放状态改变
                    notifyNotificationView();

                    updateRemotePlayInfo();

                    loadMorePlayList();
                    break;

                case MSG_MODE:

                    for (Iterator<WeakReference<VolumeListener>> it
                         = modeListeners.iterator(); it.hasNext(); ) {
                        WeakReference<VolumeListener> ref = it.next();
                        if (ref != null && ref.get() != null) {
                            VolumeListener listener = ref.get();
                            if (listener != null) {
                                // Mode changes are delivered through onVolumeChanged, carrying the
                                // playMode value.
                                listener.onVolumeChanged(playMode);
                            }
                        } else {
                            it.remove();
                        }
                    }
                    break;
                case MSG_POSITION:
                    for (Iterator<WeakReference<PlayItemListener>> it
                         = audioChangeListeners.iterator(); it.hasNext(); ) {
                        WeakReference<PlayItemListener> ref = it.next();
                        if (ref != null && ref.get() != null) {
                            PlayItemListener listener = ref.get();
                            if (listener != null) {
                                listener.onPlayItemChanged(currentAudio, playPosition);
                            }
                        } else {
                            it.remove();
                        }
                    }

                    // Non-radio plays save the index under the key that restorePlayList reads;
                    // radio plays set the radio flag and save the broadcast id instead, so the
                    // next restore takes the radio branch.
                    if (getPlayType() != PlayerConstant.PlayType.RADIO) {//记录最后一次播放位置
                        SpHelper.putInt(AudioPlayService.this, "play_list_config",
                                "current_play_position",
                                getPlayPosition());

                    } else {//记录最后一次播放广播位置
                        SpHelper.putString(AppConfig.getInstance().getContext(), "play_list_config",
                                "last_is_radio_play", "1");

                        AudioBean audioBean = getCurrentAudio();
                        if (audioBean != null) {
                            LogUtils.debug("broadcastId=" + audioBean.broadcastId);
                            SpHelper.putString(AppConfig.getInstance().getContext(), "play_list_config",
                                    "radio_id",
                                    audioBean.broadcastId);
                        }
                    }

                    //通知状态栏播放状态改变
                    notifyNotificationView();
                    break;
                case MSG_PLAY_TYPE://播放类型切换消息

                    for (Iterator<WeakReference<PlayTypeListener>> it
                         = playTypeListeners.iterator(); it.hasNext(); ) {
                        WeakReference<PlayTypeListener> ref = it.next();
                        if (ref != null && ref.get() != null) {
                            PlayTypeListener listener = ref.get();
                            if (listener != null) {
                                listener.onPlayTypeChanged(playType);
                            }
                        } else {
                            it.remove();
                        }
                    }

                    //播放模式重置为循环播放
                    LogUtils.debug("old mode=" + playMode + ", new mode=MODE_LOOP");
                    // The listeners above were told the new type before this reset, and no
                    // MSG_MODE is posted for it.
                    playMode = 3;
                    break;

                case MSG_CHANGE_PLAY_LIST:
                    LogUtils.debug("MSG_CHANGE_PLAY_LIST");
                    // Any list change ends a pending page load, whether or not it came from that
                    // load.
                    if (loadingPlayList) {
                        loadingPlayList = false;
                    }
                    for (Iterator<WeakReference<PlayListListener>> iterator = playListListeners.iterator();
                         iterator != null && iterator.hasNext(); ) {
                        WeakReference<PlayListListener> listenerRef = iterator.next();

                        if (listenerRef != null && listenerRef.get() != null) {
                            PlayListListener listener = listenerRef.get();
                            listener.onPlayListUpdated(getPlayListCopy());
                        } else {
                            iterator.remove();
                        }
                    }
                    if (getPlayType() != PlayerConstant.PlayType.RADIO) {
                        SpHelper.putString(AppConfig.getInstance().getContext(), "play_list_config",
                                "last_is_radio_play", "0");
                        // Saves the full non-radio queue with its type, which restorePlayList
                        // later reads back together with the saved index.
                        PlayRecordDbUtil.recordPlayList(getPlayList(), getPlayType());
                    } else {
                        SpHelper.putString(AppConfig.getInstance().getContext(), "play_list_config",
                                "last_is_radio_play", "1");
                        AudioBean audioBean = getCurrentAudio();
                        if (audioBean != null) {
                            LogUtils.debug("broadcastId=" + audioBean.broadcastId);
                            SpHelper.putString(AppConfig.getInstance().getContext(), "play_list_config",
                                    "radio_id",
                                    audioBean.broadcastId);
                        }
                    }

                    break;
            }
        }
    };

    /**
     * These message codes only need to differ from one another within messageHandler.
     */
    private static final int MSG_STATE = 0;
    private static final int MSG_MODE = 2;
    private static final int MSG_POSITION = 3;
    private static final int MSG_PLAY_TYPE = 4;
    private static final int MSG_CHANGE_PLAY_LIST = 6;


    /**
     * seek到指定位置
     */
    public void seekTo(int current) {
        // Forces state 1 before seeking, then posts MSG_STATE so the listeners, the timer and the
        // session see playing; no play pass is queued, so the engine is not restarted.
        LogUtils.debug("[playMove2Seek] pos=" + getPlayPosition());
        if (null != playerEngine) {
            setPlayState(1);
            playerEngine.seekTo(current);
            if (messageHandler != null) {
                messageHandler.sendEmptyMessage(MSG_STATE);
            }
        }
    }

    public int getBufferProgress() {
        return playerEngine.getBufferProgress();
    }

    public void notifyNotificationView() {
        int type = getPlayState();
        // State 3 leaves the notification as it last was.
        if (notificationView != null && type != 3) {
            notificationView.updatePlayState(type, getPlayType(), getCurrentAudio());
        }
    }

    public PlaybackService getNotificationView() {
        return notificationView;
    }

    private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Id returned by pauseMusic and handed back to resumeMusic on the next focus gain; it is 0
         * until a pause has happened.
         */
        private int musicPauseId;

        @Override
        public void onAudioFocusChange(int focusChange) {
            LogUtils.info("onAudioFocusChange focusChange=" + focusChange + ", musicPauseId=" + musicPauseId);
            if (AudioManager.AUDIOFOCUS_LOSS == focusChange) {
                LogUtils.debug("AUDIOFOCUS_LOSS");
                if (isPlaying()) {
                    musicPauseId = CallbackRegistry.getInstance().pauseMusic(AudioFocusListener.class.getCanonicalName());
                    LogUtils.debug("pause Music");
                }
            } else if (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT == focusChange) {
                LogUtils.debug("AUDIOFOCUS_LOSS_TRANSIENT");

                CallInfo callInfo = AppConfig.getInstance().getCallInfo();
                LogUtils.debug("callManager=" + callInfo);
                if (null != callInfo && CallType.TELEPHONE == callInfo.getCallType()) {
                    if (callInfo.isActive()) {
                        LogUtils.debug("CallOnAudioChannel");
                        if (isPlaying()) {
                            musicPauseId = CallbackRegistry.getInstance().pauseMusic(AudioFocusListener.class.getCanonicalName());
                            LogUtils.debug("pause Music");
                        }
                    }
                }
            } else if (AudioManager.AUDIOFOCUS_GAIN == focusChange) {
                LogUtils.debug("AUDIOFOCUS_GAIN ");
                // Called on every gain, even when no pause was recorded, using whatever id was
                // last stored.
                CallbackRegistry.getInstance().resumeMusic(musicPauseId);
            }

        }
    }

    /**
     * Used only on API 18 and above. Once the helper service is bound, both services go foreground
     * with id 10001 and a freshly built notification; the helper then leaves the foreground with
     * removal, and the binding is dropped.
     */
    private class AssistServiceConnection implements ServiceConnection {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.info("AudioPlayService.AssistServiceConnection.onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.info("AudioPlayService.AssistServiceConnection.onServiceConnected");
            Service helpService = ((AudioHelpService.LocalBinder) service).getService();
            startForeground(10001, buildNotification());
            helpService.startForeground(10001, buildNotification());
            helpService.stopForeground(true);
            // The field is cleared after unbinding so the next startForegroundNotification builds
            // a new connection.
            unbindService(assistConnection);
            assistConnection = null;
        }
    }

    private AssistServiceConnection assistConnection;

    /**
     * Below API 18 this service goes foreground directly; otherwise it goes foreground later, from
     * AssistServiceConnection, once AudioHelpService has bound, so this method returns before that
     * happens.
     */
    public void startForegroundNotification() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            LogUtils.debug("sdk < 18");

            startForeground(10001, buildNotification());
        } else {
            LogUtils.debug("sdk >= 18");
            if (assistConnection == null) {
                assistConnection = new AssistServiceConnection();
            }
            bindService(new Intent(this, AudioHelpService.class), assistConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Uses the notification view's notification when one is configured, and otherwise an empty
     * Notification; a new one is built on every call.
     */
    private Notification buildNotification() {
        Notification notification = null;
        LogUtils.debug("getNotification notification=" + notification);
        if (null == notification) {
            notification = notificationView != null ? notificationView.buildNotification() : new Notification();
        }
        return notification;
    }

    private IBinder binder = new LocalBinder();

    /**
     * Returns the service itself, so bound clients call its methods directly in the same process.
     */
    public class LocalBinder extends Binder {
        public AudioPlayService getService() {
            return AudioPlayService.this;
        }
    }
}
