/*
 * Activity shown when an egg is hit. It pauses other app audio, shows the song's artist, title and
 * cover, resolves one or two play URLs and plays them in turn before closing itself.
 * readIntentAndPlay reads audioBean and eggInfo from the extras, then either posts the stored play
 * URL straight to the handler or first fetches one on a worker thread. The handler builds urlList
 * with the egg audio first, and after a network check plays the entry at urlIndex; completion or a
 * setup failure advances through playNext until the list ends. onDestroy releases the player and
 * resumes the paused audio using pendingFlag.
 */
package cn.com.jallatec.xiaoka.dialog;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.callback.StoppableLifecycle;
import cn.com.jallatec.xiaoka.domain.EggList.Egginfo;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.service.AppAudioManager;
import cn.com.jallatec.xiaoka.music.utils.KuwoRequest;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.StringUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.ArrayList;
import java.util.List;

public class HitEggDialog extends BaseActivity {
    private TextView artistText;
    private TextView songNameText;
    private ImageView closeButton;
    private ImageView playTriangle;
    /**
     * Position in urlList; it starts at 0 and only playNext moves it forward.
     */
    private int urlIndex = 0;
    /**
     * Static, so it is shared across instances. It is rebuilt on each handler message and set to
     * null when the screen closes.
     */
    private static List<String> urlList;
    /**
     * Set false before each prepare and true in onPrepared.
     */
    private boolean prepared = false;
    private MediaPlayer mediaPlayer;
    private AudioBean audioBean;
    private Egginfo eggInfo;
    /**
     * Receives the play URL on the main thread from either path in readIntentAndPlay, and does
     * nothing once the activity is finishing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            Bundle bundle = msg.getData();//从Message中获取handler携带的bundle

            String string = bundle.getString("playUrl");
            LogUtils.debug("playUrl============" + string);
            // Rebuilt on each message, so the egg's own audio, if any, plays first and the song
            // second; with both present the size is 2 and index 0 is the egg audio.
            urlList = new ArrayList<String>();
            if (eggInfo != null && !StringUtil.isEmpty(eggInfo.getUseraudiourl())) {
                urlList.add(eggInfo.getUseraudiourl());
            }
            // A null URL from the remote lookup is left out. If nothing remains, nothing plays and
            // the activity stays open.
            if (string != null) {
                urlList.add(string);
            }
            LogUtils.debug("mUrlList.size()======" + urlList.size());
            if (urlList.size() > 0) {
                // stop closes the activity; start plays the entry at urlIndex.
                checkNetworkBeforePlay(new StoppableLifecycle() {
                    @Override
                    public void stop() {
                        finish();
                    }

                    @Override
                    public void start() {
                        play(urlList.get(urlIndex));
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The returned flag is kept in pendingFlag and handed back to resumeAppAllAudio in
        // onDestroy.
        pendingFlag = AppAudioManager.getInstance().pauseAppAllAudio(HitEggDialog.class.getCanonicalName());
        initViews();
    }

    public void initViews() {
        setContentView(R.layout.layout_hit_egg);
        songNameText = (TextView) this.findViewById(R.id.hit_egg_songname);
        artistText = (TextView) this.findViewById(R.id.tv_hit_name);
        closeButton = (ImageView) this.findViewById(R.id.hit_egg_close);
        playTriangle = (ImageView) this.findViewById(R.id.img_playTriangle);
        closeButton.setOnClickListener(closeListener);
        readIntentAndPlay();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * 读取传入的歌曲和彩蛋信息并开始播放
     */
    private void readIntentAndPlay() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras, or without an audioBean that carries a play URL, the activity closes at
        // once.
        if (bundle == null) {
            finish();
        } else {
            audioBean = (AudioBean) bundle.getSerializable("audioBean");
            eggInfo = (Egginfo) bundle.getSerializable("eggInfo");
            if (audioBean == null || StringUtil.isEmpty(audioBean.playurl)) {
                finish();
            } else {
                if (audioBean != null && !StringUtil.isEmpty(audioBean.artist)) {
                    artistText.setText(audioBean.artist);
                }
                if (audioBean != null && !StringUtil.isEmpty(audioBean.title)) {
                    songNameText.setText(audioBean.title);
                }
                if (audioBean != null) {
                    // The cover loads asynchronously and is center-cropped to a square for the
                    // play image; the egg image shows while it loads or if it fails.
                    if (audioBean.cover != null) {
                        Glide.with(HitEggDialog.this)
                                .load(audioBean.cover).asBitmap()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(R.mipmap.myegg)
                                .error(R.mipmap.myegg)
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                                        playTriangle.setImageBitmap(cropSquare(bitmap));
                                    }
                                });
                    }
                    // from picks the source: "1" fetches a link through KuwoRequest and "0" uses
                    // playurl directly. Any other value shows the views but plays nothing.
                    if ("1".equals(audioBean.from)) {
                        fetchKuwoPlayUrl();
                    } else if ("0".equals(audioBean.from)) {
                        String playurl = audioBean.playurl;
                        Message message = handler.obtainMessage();//获取一个Message
                        Bundle playUrlBundle = new Bundle();
                        playUrlBundle.putString("playUrl", playurl);
                        message.setData(playUrlBundle);//把bundle设置到message
                        handler.sendMessage(message); //发送message到目标handler
                    }
                }
            }
        }
    }

    /**
     * Takes the centered square of the shorter side; for example, a 300x200 bitmap gives size 200,
     * x = 50 and y = 0.
     */
    public static Bitmap cropSquare(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int size = (width > height) ? height : width;
        int x = (width > height) ? (width - height) / 2 : 0;
        int y = (width > height) ? 0 : (height - width) / 2;
        return Bitmap.createBitmap(source, x, y, size, size, null, false);
    }

    /**
     * 关闭按钮
     */
    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // finish only schedules destruction, so the list is cleared and the player released
            // right away rather than in onDestroy.
            finish();
            urlList = null;
            releasePlayer();
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        urlList = null;
        releasePlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // releasePlayer handles a null player, so running it again after close or playNext only
        // clears the HIT_EGG media state.
        releasePlayer();
        AppAudioManager.getInstance().resumeAppAllAudio(pendingFlag);
    }

    private void fetchKuwoPlayUrl() {
        if ("1".equals(audioBean.from)) {
            // The link lookup runs off the main thread; its result, possibly null, comes back
            // through the handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String playUrl = KuwoRequest.getMusicLink(audioBean.aid, "mp3");
                    Message message = handler.obtainMessage();//获取一个Message
                    Bundle playUrlBundle = new Bundle();
                    playUrlBundle.putString("playUrl", playUrl);
                    message.setData(playUrlBundle);//把bundle设置到message
                    handler.sendMessage(message); //发送message到目标handler

                }
            }).start();
        }
    }

    /**
     * 播放音频 (播放MP3, 使用音乐通道)
     *
     * @param url
     */
    public synchronized void play(String url) {
        LogUtils.debug("PlayerHelper paly url=" + url);
        // An empty URL ends the activity instead of moving on to the next entry.
        if (StringUtil.isEmpty(url)) {
            LogUtils.error("playUrl 不能为空");
            this.finish();
        } else {
            prepared = false;
            try {
                // Any earlier player is stopped and released first. stop can throw in some player
                // states; that is ignored so release still runs.
                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.stop();
                    } catch (Exception ex) {

                    } finally {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }
                mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setDataSource(this, Uri.parse(url));
                    // Preparation is asynchronous and playback starts in onPrepared. If data
                    // source setup throws, this player is dropped and the next URL is tried.
                    mediaPlayer.prepareAsync();
                } catch (Exception e) {
                    LogUtils.logException(e);
                    mediaPlayer.release();
                    mediaPlayer = null;
                    playNext();
                    return;
                }
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        LogUtils.debug("MediaPlayer onPrepared");
                        prepared = true;
                        // Preparation can finish after the user has closed the screen, and
                        // playback is skipped in that case.
                        if (HitEggDialog.this.isFinishing()) {
                            LogUtils.error("当前界面已经结束，不执行播放");
                        } else {
                            mp.start();
                            // Registers this player under HIT_EGG with the app audio manager;
                            // releasePlayer and playNext clear that state.
                            AppAudioManager.getInstance().setMusicMedia(AppAudioManager.AudioType.HIT_EGG, mediaPlayer);
                        }
                    }
                });
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        LogUtils.debug("MediaPlayer当前播放完毕，自动下一首");
                        // Completion moves on through playNext.
                        if (urlList.size() > 0) {
                            HitEggDialog.this.playNext();
                        }
                    }
                });
            } catch (Exception e) {
                LogUtils.logError("播放器错误", e);
            }
        }
    }

    private void playNext() {
        // Advances while entries remain. With two URLs, finishing index 0 plays index 1, and
        // finishing index 1 closes the activity and frees the player.
        if ((urlIndex + 1) < urlList.size()) {
            urlIndex = urlIndex + 1;
            play(urlList.get(urlIndex));
        } else {
            finish();
            urlList = null;
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                } catch (Exception ex) {
                    return;
                } finally {
                    mediaPlayer = null;
                    AppAudioManager.getInstance().clearMediaState(AppAudioManager.AudioType.HIT_EGG);
                }
            }
        }
    }

    public void releasePlayer() {
        // The inner finally makes release run even if stop throws. The outer block logs any error,
        // and its finally always nulls the field and clears the HIT_EGG state.
        try {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                } finally {
                    mediaPlayer.release();
                }
            }
        } catch (Exception e) {
            LogUtils.logError("撞到彩蛋播放器结束异常", e);
        } finally {
            mediaPlayer = null;
            AppAudioManager.getInstance().clearMediaState(AppAudioManager.AudioType.HIT_EGG);
        }
    }
}
