/*
 * Shows one voice call, found by the "callID" extra, while the app's other audio is paused by
 * AppAudioManager; onDestroy resumes it with the returned flag. With the "counter" extra set, the
 * duration timer starts at once. Otherwise a spoken prompt plays, then ShakeVoiceUtils.calling,
 * and the timer waits for onCallIncoming. The caller's profile fills the name and avatar
 * asynchronously. The ending event or onCallIdle finishes the activity, and onDestroy stops the
 * timer, removes the call listener and restarts wakeup.
 */
package cn.com.jallatec.xiaoka.communicate.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.ResultCallback;
import cn.com.jallatec.xiaoka.communicate.utils.ShakeVoiceUtils;
import cn.com.jallatec.xiaoka.communicate.utils.CallLogger;
import cn.com.jallatec.xiaoka.communicate.utils.CallManager;
import cn.com.jallatec.xiaoka.communicate.utils.CallRecordManager;
import cn.com.jallatec.xiaoka.communicate.utils.FindInfoUtils;
import cn.com.jallatec.xiaoka.iflytek.BroadcastPhrases;
import cn.com.jallatec.xiaoka.iflytek.IflytekManager;
import cn.com.jallatec.xiaoka.music.service.AppAudioManager;

import com.bumptech.glide.Glide;
import com.m800.msme.api.M800AudioRoutes;
import com.m800.msme.api.M800Call;
import com.m800.msme.api.VolumeListener;
import com.m800.msme.api.AudioController;
import com.m800.msme.api.CallListener;
import com.m800.msme.jni.EMsmeMediaType;
import com.m800.sdk.M800SDK;
import com.m800.sdk.contact.IM800UserProfile;

import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registered on the call in onCreate; most of these callbacks only log, and only onCallIncoming,
 * the three-argument onCallEventReceived and onCallIdle change state.
 */
public class CallScreenActivity extends BaseActivity implements View.OnClickListener, VolumeListener, CallListener {
    /**
     * Used only to log a callID that has no matching call.
     */
    private static final String TAG = CallScreenActivity.class.getSimpleName();
    private ImageView avatarView, muteButton, handsFreeButton, cancelButton;
    private TextView nameView, statusView, durationView;
    private M800Call call;
    /**
     * Created in onCreate before the call lookup, so onDestroy can stop it even when a missing
     * call makes the screen finish at once.
     */
    private CallTimer callTimer;
    private AudioController audioController;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_screen);
        // The flag returned here is the one onDestroy passes to resumeAppAllAudio to undo this
        // pause.
        pendingFlag = AppAudioManager.getInstance().pauseAppAllAudio(CallScreenActivity.class.getCanonicalName());
        avatarView = (ImageView) findViewById(R.id.iv_touxiang);
        nameView = (TextView) findViewById(R.id.tv_call_name);
        durationView = (TextView) findViewById(R.id.textViewDuration);
        muteButton = (ImageView) findViewById(R.id.btn_jingyin);
        muteButton.setOnClickListener(this);
        handsFreeButton = (ImageView) findViewById(R.id.btn_mianti);
        handsFreeButton.setOnClickListener(this);
        cancelButton = (ImageView) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);
        statusView = (TextView) findViewById(R.id.yuyin);
        callTimer = new CallTimer();
        Bundle bundle = getIntent().getExtras();
        String callId = bundle.getString("callID");
        // An id that the SDK realtime client does not know gives null, and the screen then
        // finishes without registering a listener.
        call = M800SDK.getInstance().getRealtimeClient().getCall(callId);
        audioController = M800SDK.getInstance().getRealtimeClient().getAudioController();
        if (call == null) {
            Log.e(TAG, "Call Not Exists for callID " + callId);
            finish();
        } else {
            // Registering here routes the SDK call callbacks below to this activity until
            // onDestroy removes it.
            call.addListener(this);
            String account = call.getCaller();
            // The value of getDisplayName() is appended after "@" only when it is non-empty, e.g. "1001" and
            // "host" give "1001@host".
            if (!TextUtils.isEmpty(call.getDisplayName())) {
                account += "@" + call.getDisplayName();
            }
            if (account != null) {
                // The name view and avatar change only when a profile comes back. Glide shows
                // default_header while loading and on a load error.
                FindInfoUtils.loadProfile(account, new ResultCallback<IM800UserProfile>() {
                    @Override
                    public void onResult(IM800UserProfile im800UserProfile) {
                        // no profile (not found, or offline): the screen keeps its default name and avatar
                        if (im800UserProfile == null) {
                            return;
                        }
                        nameView.setText(im800UserProfile.getName());
                        Glide.with(CallScreenActivity.this).load(im800UserProfile.getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_header).dontAnimate().into(avatarView);
                    }

                });
            }
            //counter 为 true 时直接进入通话计时，否则播报提示并播放回铃音
            boolean counter = getIntent().getBooleanExtra("counter",false);
            // In this branch the call type is set to "0", any ShakeVoiceUtils sound is stopped and
            // the duration is shown at once, matching what onCallIncoming does.
            if (counter) {
                CallManager.setCallType("0");
                ShakeVoiceUtils.stopshoc(this);
                ShakeVoiceUtils.stopmusic(this);
                durationView.setVisibility(View.VISIBLE);
                statusView.setText("语音电话");
                callTimer.start();
            } else {
                // ShakeVoiceUtils.calling is started from the TTS status callback, so it follows
                // the spoken prompt and is not started in parallel with it.
                BroadcastPhrases.speakWithCallback("正在呼叫好友", new IflytekManager.TtsCallback() {
                    @Override
                    public void onStatus(int status) {
                        ShakeVoiceUtils.calling(CallScreenActivity.this);
                    }
                });

            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super skips the Activity's own back handling, so the
        // back key does not close the call screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v){
        switch (v.getId()) {
            case R.id.btn_jingyin:
                if (audioController.isMuted()) {
                    muteButton.setImageResource(R.mipmap.call_jingyin);
                    audioController.stop();
                } else {
                    muteButton.setImageResource(R.mipmap.jingyin_call);
                    audioController.start();
                }
                break;
            case R.id.btn_mianti:
                // Speaker on leads to setSpeakerphone(false) and the call_mianti icon; any other
                // route leads to setSpeakerphone(true) and mianti_call.
                if (audioController.getAudioRoute() == M800AudioRoutes.SPEAKER) {
                    handsFreeButton.setImageResource(R.mipmap.call_mianti);
                    audioController.setSpeakerphone(false);
                } else {
                    handsFreeButton.setImageResource(R.mipmap.mianti_call);
                    audioController.setSpeakerphone(true);
                }
                break;
            case R.id.btn_cancel:
                call.accept();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // This works even if start was never called, because CallTimer builds a Timer when its
        // field is initialised.
        callTimer.stop();
        if (call != null) {
            call.removeListener(this);
        }
        // Voice wakeup is restarted under this class's simple name once the call screen goes away.
        IflytekManager.getInstance().startWakeup(getClass().getSimpleName());
        AppAudioManager.getInstance().resumeAppAllAudio(pendingFlag);
        super.onDestroy();
    }

    @Override
    public void onCallStarted(M800Call m800Call) {
        Log.d("CallStatus", "<callHoldByLocal> callId:" + m800Call.getCallee());
    }

    @Override
    public void onCallConnected(M800Call m800Call) {
        Log.d("CallStatus", "<callUnholdByLocal> callId:" + m800Call.getCallee());
    }

    @Override
    public void onCallRinging(M800Call m800Call) {
        Log.d("CallStatus", "<callHoldByRemote> callId:" + m800Call.getCallee());
    }

    @Override
    public void onCallHeld(M800Call m800Call) {
        Log.d("CallStatus", "<callUnHoldByRemote> callId:" + m800Call.getCallee());
    }

    @Override
    public void onCallResumed(M800Call m800Call) {
        Log.d("CallStatus", "<callStartPlayingFilePlayback> callId:" + m800Call.getCallee());
    }

    @Override
    public void onCallTerminated(M800Call m800Call) {
        Log.d("CallStatus", "<callRestartPlayingFilePlayback> callId:" + m800Call.getCallee());
    }

    @Override
    public void onCallReconnecting(M800Call m800Call) {
        Log.d("CallStatus", "<callFailedToPlayFilePlayback> callId:" + m800Call.getCallee());
    }

    @Override
    public void onCallAnswering(M800Call m800Call) {
        Log.d("CallStatus", "<callDial> callId:" + m800Call.getCallee());
    }

    //开始通话
    @Override
    public void onCallIncoming(M800Call m800Call) {
        // Call type "0" is set here, while onCallEventReceived sets "2" when the call ends.
        CallManager.setCallType("0");
        audioController.stop();
        audioController.setSpeakerphone(false);
        ShakeVoiceUtils.stopmusic(this);
        ShakeVoiceUtils.stopshoc(this);
        Log.d("CallStatus", "<callBeginTalking> callId:" + m800Call.getCallee());
        // Recording starts only while CallRecordManager is enabled. The matching onCallEnded call
        // is in onCallEventReceived.
        if (CallRecordManager.getInstance().isEnabled()) {
            CallRecordManager.getInstance().onCallStarted(m800Call);
        }
        // The view changes are posted with runOnUiThread, so they run on the main thread whatever
        // thread delivers this callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                durationView.setVisibility(View.VISIBLE);
                statusView.setText("语音电话");
                // If the counter path already started the timer, the started flag turns this into
                // a no-op instead of scheduling a second timer.
                callTimer.start();
            }
        });
        if (audioController != null) {
            audioController.release();
        }
    }

    //通话结束
    @Override
    public void onCallEventReceived(M800Call m800Call, int eventType, Map<String, String> eventParams) {
        // Playback is stopped, the recording is closed if enabled and the call log is saved before
        // audio is released and the screen finishes.
        CallManager.setCallType("2");
        ShakeVoiceUtils.stopmusic(this);
        ShakeVoiceUtils.stopshoc(this);
        Log.d("CallStatus", "<callTerminated> callId:" + m800Call.getCallee() + " status:" + eventType + " userInfo:" + eventParams);
        if (CallRecordManager.getInstance().isEnabled()) {
            CallRecordManager.getInstance().onCallEnded(m800Call, false);
        }
        CallLogger.getInstance().saveCallLog(m800Call);
        if (TextUtils.isEmpty(eventParams.toString())) {
        }
        audioController.release();
        audioController.setSpeakerphone(false);
        audioController.stop();
        // finish() leads to onDestroy, which stops the timer and removes this listener.
        finish();
    }

    @Override
    public void onCallInfoReceived(M800Call m800Call, int eventType, Map<String, String> eventParams) {
        Log.d("CallStatus", "<callProgress> callId:" + m800Call.getCallee() + " code:" + eventType + " userInfo:" + eventParams);
    }

    @Override
    public void onCallOutgoing(M800Call m800Call) {
        Log.d("CallStatus", "<callEstablishing> callId:" + m800Call.getCallee());
    }

    @Override
    public void onCallRemoteHeld(M800Call m800Call) {
        Log.d("CallStatus", "<callWillStartMedia> callId:" + m800Call.getCallee());
    }

    @Override
    public void onCallIdle(M800Call m800Call) {
        Log.d("CallStatus", "<callWillDestroy> callId:" + m800Call.getCallee());
        // This is a second path that ends the screen, independent of onCallEventReceived.
        finish();
    }

    @Override
    public void onVolumeChanged(int volume) {
        Log.d("CallStatus", "<onAudioFocusChange> focusChange:" + volume);
    }

    @Override
    public void onCallDurationUpdated(M800Call m800Call, long duration) {
        Log.d("CallStatus", "<networkQualityReport> callId:" + m800Call.getCallee() + " qualityLevel:" + duration);
    }

    @Override
    public void onMediaStateChanged(M800Call m800Call, EMsmeMediaType eMsmeMediaType, boolean enabled) {
        Log.d("CallStatus", "<callNewMediaOffer> callId:" + m800Call.getCallee());
    }

    @Override
    public void onLocalVideoReady(M800Call m800Call, SurfaceView surfaceView) {
        Log.d("CallStatus", "<callEvLocalSurfaceViewCreated> callId:" + m800Call.getCallee());
    }

    @Override
    public void onRemoteVideoReady(M800Call m800Call, SurfaceView surfaceView) {
        Log.d("CallStatus", "<callEvRemoteSurfaceViewCreated> callId:" + m800Call.getCallee());
    }

    @Override
    public void onCallMuteChanged(M800Call m800Call, int mediaType, boolean muted) {
        Log.d("CallStatus", "<callReconnecting> callId:" + m800Call.getCallee() + " attempts:" + mediaType + " isPeerReconnecting:" + muted);
    }

    @Override
    public void onCallStatusChanged(M800Call m800Call, int status) {
        Log.d("CallStatus", "<callFailedToReconnect> callId:" + m800Call.getCallee() + " attempts:" + status);
    }

    /**
     * Counts whole seconds on a java.util.Timer thread and posts the formatted h:mm:ss text to
     * durationView on the UI thread.
     */
    private class CallTimer {
        /**
         * Makes start one-shot. It is never reset, so after stop the timer cannot be started
         * again.
         */
        private AtomicBoolean started = new AtomicBoolean(false);
        /**
         * Atomic because it is incremented on the Timer thread and read in the posted Runnable on
         * the UI thread.
         */
        private AtomicInteger elapsedSeconds = new AtomicInteger(0);
        private Timer timer = new Timer();

        public void start() {
            if (!started.getAndSet(true)) {
                timer = new Timer();
                // The delay is 0 and the period 1000 ms. The counter is incremented before
                // display, so the first tick already shows 0:00:01.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        elapsedSeconds.incrementAndGet();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // For example, 3725 seconds gives 3725/3600 = 1 hour, 3725%3600/60
                                // = 2 minutes and 3725%60 = 5 seconds, shown as "1:02:05".
                                // Locale.CHINA fixes the digit formatting.
                                durationView.setText(String.format(Locale.CHINA, "%d:%02d:%02d", elapsedSeconds.get() / 3600, elapsedSeconds.get() % 3600 / 60, elapsedSeconds.get() % 60));
                            }
                        });
                    }
                }, 0, 1000);
            }
        }

        public void stop() {
            // Cancels future ticks. A Runnable already posted to the UI thread may still update
            // the text once more.
            timer.cancel();
        }
    }
}
