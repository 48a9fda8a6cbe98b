/*
 * Shows a loading page while a personal broadcast playlist is built, then starts playing it.
 * onCreate stops current playback and starts RecommendThread, which builds recommendList from
 * interest scores and filtered audio ids while progressHandler draws the build progress; a
 * one-shot timer fires five seconds in. The timer task and the thread each take a number from
 * nextTick and post it to messageHandler, which acts only on 2, so playback starts after whichever
 * of the two finishes last. onPause, the back key, the close button and onDestroy stop the loop,
 * cancel the timer and drop queued messages; onResume restarts both after onPause.
 */
package cn.com.jallatec.xiaoka.music.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.iflytek.BroadcastPhrases;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.domain.UserInterestScore;
import cn.com.jallatec.xiaoka.music.playback.PlayServiceHelper;
import cn.com.jallatec.xiaoka.music.utils.AudioRecommender;
import cn.com.jallatec.xiaoka.music.utils.FilterAudioIds;
import cn.com.jallatec.xiaoka.music.utils.LeachBroUtil;
import cn.com.jallatec.xiaoka.music.utils.PlayController;
import cn.com.jallatec.xiaoka.music.utils.UserInterestScoresUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.view.custom.RoundProgress;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 自动创建我的播播加载页面
 */
public class BrocastAnimationActivity extends BaseActivity {
    List<AudioBean> recommendList;
    /**
     * Loop flag for RecommendThread; volatile because the UI thread clears it while the worker
     * reads it, and the worker also clears it itself after one pass.
     */
    private volatile boolean running = true;
    Timer timer;
    RecommendThread recommendThread = null;
    /**
     * Counts finished steps of the timer task and the worker thread; reset to 0 whenever the
     * creation is abandoned.
     */
    int tickCount = 0;

    /**
     * Synchronized because the timer thread and RecommendThread both call it, so the two calls in
     * one run get 1 and 2 in whichever order they arrive.
     */
    private synchronized int nextTick() {
        return ++tickCount;
    }

    public List<UserInterestScore> userScores;
    /**
     * Created on the main thread, so its messages run there and may start activities and finish
     * this one.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LogUtils.debug("[BrocastAnimationActivity.handleMessage] msg.what=" + msg.what);

            // 创建好了我的播播
            if (msg.what == 2) {
                // 更新播放列表
                if (recommendList != null && recommendList.size() > 0) {
                    // Without a play service the list is not replaced, but the play request below
                    // is still sent.
                    if (PlayServiceHelper.getAudioPlayService() != null) {
                        PlayServiceHelper.getAudioPlayService().replacePlayList(recommendList, PlayerConstant.PlayType.RECOMMEND);
                    }

                    // 播放
                    LogUtils.debug("进去播放");
                    Intent playIntent = new Intent();
                    playIntent.setAction("cn.com.jallatec.xiaoka.music.service.audioplay.ACTION_PLAY_BUTTON");
                    // Starts from the first recommended item.
                    playIntent.putExtra("positionPlay", 0);
                    PlayController.getInstance().play(playIntent);
                    startActivity(new Intent(BrocastAnimationActivity.this, PlayBrocastActivity.class));
                    // Removes the loading page from the back stack, so going back from the player
                    // does not land here.
                    finish();
                }

            }

        }
    };
    RoundProgress progressView;

    /**
     * Fed by AudioRecommender through genAudioRecommend, with arg1 as the maximum and arg2 as the
     * current value.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressView.setMax(msg.arg1);
            progressView.setProgress(msg.arg2);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 创建我的播播前清空播放列表停止播放
        PlayController.getInstance().stopPlayAndClearPlayList();

        recommendThread = new RecommendThread();
        recommendThread.start();
        super.onCreate(savedInstanceState);
        BroadcastPhrases.speak(BroadcastPhrases.randomPhrase(4610));
        setContentView(R.layout.creatbrocast);


        View titleLayout = findViewById(R.id.title_close);
        adjustTopMargin((ViewGroup) titleLayout);

        // Starts the five-second timer that supplies the other of the two ticks.
        scheduleTick();
        ImageView backImage = (ImageView) findViewById(R.id.img_back);
        backImage.setImageResource(R.mipmap.colse);
        progressView = (RoundProgress) findViewById(R.id.player_seekbar);
        /**
         * 返回退出播播
         */
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the worker before its next pass; a recommendation already being built is
                // not interrupted.
                running = false;
                LogUtils.debug("A---onKeyDown-run--" + running);
                if (timer != null) {
                    timer.cancel();
                }

                if (recommendList != null) {
                    recommendList.clear();
                }
                // Drops ticks already queued, so none of them can start playback after closing.
                messageHandler.removeCallbacksAndMessages(null);
                tickCount = 0;
                finish();

            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        LogUtils.debug("onWindowFocusChanged");
        super.onWindowFocusChanged(hasFocus);
    }

    // 5秒后发送一次计数消息
    private void scheduleTick() {
        // A new Timer on every call, since a cancelled Timer cannot schedule again; onResume
        // depends on this.
        timer = new Timer();
        TimerTask updateTask = new TimerTask() {
            @Override
            public void run() {
                int tick = nextTick();
                LogUtils.debug("A----nnnnn----" + tick);
                messageHandler.sendEmptyMessage(tick);
            }
        };
        // One-shot: runs once after 5000 ms on the timer's own thread, not the main thread.
        timer.schedule(updateTask, 5000);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the press is handled here; the key still goes on to the default handling below.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                running = false;
                if (recommendList != null) {
                    recommendList.clear();
                }
                messageHandler.removeCallbacksAndMessages(null);
                tickCount = 0;
                LogUtils.debug("A---onKeyDown-run--" + running);
                if (timer != null) {
                    timer.cancel();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Set when onPause abandoned the creation, so that onResume starts it again. */
    private boolean abandoned = false;

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the whole creation only after onPause abandoned it; the first resume after
        // onCreate skips this because the flag starts false.
        if (abandoned) {
            abandoned = false;
            running = true;
            recommendThread = new RecommendThread();
            recommendThread.start();
            scheduleTick();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the page abandons the creation until onResume starts it again. The same cleanup
        // runs again in onDestroy, and each step tolerates a repeat.
        abandoned = true;
        running = false;
        if (recommendList != null) {
            recommendList.clear();
        }
        // Locked on this like nextTick, so the reset does not interleave with a tick being taken.
        synchronized (this) {
            tickCount = 0;
        }
        messageHandler.removeCallbacksAndMessages(null);
        LogUtils.debug("A---onKeyDown-run--" + running);
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        running = false;
        if (recommendList != null) {
            recommendList.clear();
        }
        messageHandler.removeCallbacksAndMessages(null);
        LogUtils.debug("A---onKeyDown-run--" + running);
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * 通过循环标志控制线程状态
     */
    class RecommendThread extends Thread {
        @Override
        public void run() {
            LogUtils.debug("A---MyThread-run--" + running);
            int hourCount = 0;
            // Both branches set running to false at the end of the pass, so the loop runs at most
            // once per start.
            while (running) {
                hourCount++;
                LogUtils.debug("A---进入线程--" + hourCount);
                userScores = UserInterestScoresUtil.getUserInterestScore();
                LogUtils.debug("AactivityMyBrocast--userSoces---" + userScores);
                // If the activity is finishing, the pass ends without building a list or posting a
                // tick.
                if (!isFinishing()) {
                    Map<String, Integer> filterAudioIds = FilterAudioIds.getFilterAudioIds();
                    // Blocking call on this worker thread; it reports progress through
                    // progressHandler.
                    recommendList = AudioRecommender.genAudioRecommend(PlayerConstant.DEFAULT_RECOMMEND, userScores, filterAudioIds, progressHandler);
                    LeachBroUtil.updateTimes("leach_brocast");

                    int tick = nextTick();
                    LogUtils.debug("A----nnnnn----" + tick + "--recommendAudioList--" + recommendList.size());
                    // Posts the worker's tick, which is 2 only if the timer has already fired.
                    messageHandler.sendEmptyMessage(tick);
                    running = false;
                } else {
                    running = false;

                }

            }

        }
    }

}
