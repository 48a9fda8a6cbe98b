/*
 * Incoming voice-call screen. onCreate pauses app audio, wakes and unlocks the device, and finds
 * the IncomingCall from the "callID" extra and listens to it. It can speak a prompt so the call
 * can be answered by voice, fills in the caller's avatar and name, wires the answer and reject
 * buttons, and registers a receiver for answer/stop broadcasts. Answering by button, broadcast,
 * voice reply 10004, or automatically while call recording is on rings the call and hands over to
 * CallActivity. Rejecting finishes the screen. Any call event received through the listener is
 * treated as the call ending: the log is saved and the screen closes. onDestroy undoes the locks,
 * listener, receiver and audio pause.
 */
package cn.com.jallatec.xiaoka.communicate.msg;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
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
import cn.com.jallatec.xiaoka.iflytek.IflytekManager;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderHandler;
import cn.com.jallatec.xiaoka.iflytek.TextHandler;
import cn.com.jallatec.xiaoka.iflytek.VoiceCommandManager;
import cn.com.jallatec.xiaoka.music.service.AppAudioManager;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.SpHelper;

import com.bumptech.glide.Glide;
import com.m800.msme.api.M800Call;
import com.m800.msme.api.CallListener;
import com.m800.msme.api.IncomingCall;
import com.m800.msme.jni.EMsmeMediaType;
import com.m800.sdk.M800SDK;
import com.m800.sdk.contact.IM800Contact;
import com.m800.sdk.contact.IM800UserProfile;

import java.util.HashMap;
import java.util.Map;

/**
 * 语音来电
 *
 */
public class VoicActivity extends BaseActivity implements CallListener {
    private ImageView ivCover;
    private ImageView ivHeader;
    private TextView tvName;
    /**
     * The caller id from the "jid" extra. It is used as a phone number for the contact lookup and
     * passed on to CallActivity.
     */
    private String jid;
    CallCustomReceiver callReceiver;
    IntentFilter intentFilter;
    /**
     * Stays null when there is no "callID" extra, so each use of it is guarded.
     */
    private IncomingCall currentCall;
    /**
     * Acquired in onCreate and released in onDestroy if still held.
     */
    private PowerManager.WakeLock wakeLock;
    private KeyguardManager.KeyguardLock keyguardLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_voice);
        // Pauses every app audio source and keeps the returned pendingFlag. That flag is passed
        // back to resumeAppAllAudio when a call event arrives and in onDestroy.
        pendingFlag = AppAudioManager.getInstance().pauseAppAllAudio(VoicActivity.class.getCanonicalName());
        // The wake lock must exist before wakeAndUnlockScreen calls acquire on it.
        createWakeLock();
        wakeAndUnlockScreen();
        ivCover = (ImageView) findViewById(R.id.iv_bitmap);
        ivHeader = (ImageView) findViewById(R.id.iv_touxiang);
        tvName = (TextView) findViewById(R.id.tv_voic_name);
        String callID = getIntent().getStringExtra("callID");
        if (callID != null) {
            try {
                // If the lookup throws, the screen closes and the rest of setup is skipped.
                // callReceiver then stays null, which onDestroy allows for.
                currentCall = (IncomingCall) M800SDK.getInstance().getRealtimeClient().getCall(callID);
            } catch (Exception e) {
                LogUtils.logError("[VoicActivity.onCreate] .getRealtimeClient().getCall(callID) 出错", e);
                finish();
                return;
            }
        }

        if (currentCall != null) {
            currentCall.addListener(this);
        }

        jid = getIntent().getStringExtra("jid");

        LogUtils.debug("VoicActivityJID" + jid);

        // The "voice" flag under "set_config" defaults to true when it has never been saved.
        boolean isOpen = SpHelper.getBoolean2(this.getApplicationContext(),
                "set_config", "voice", true);

        if (isOpen) {
            // The ringing sound and vibration are stopped before the spoken prompt so they do not
            // talk over it.
            ShakeVoiceUtils.stopmusic(this);
            ShakeVoiceUtils.stopshoc(this);
            FindInfoUtils.loadProfile(jid, new ResultCallback<IM800UserProfile>() {
                @Override
                public void onResult(IM800UserProfile userProfile) {
                    if (userProfile != null) {
                        // After the caller's profile loads, a spoken prompt asks whether to answer
                        // the call from that name. No prompt is spoken when the profile is null.
                        IflytekManager.getInstance().startTts(userProfile.getName() + "来电是否接听？", new IflytekManager.TtsCallback() {
                            @Override
                            public void onStatus(int what) {
                                // Each TTS status toasts its code, then points VoiceCommandManager
                                // at this activity and resets it, so recognised replies reach the
                                // handlers registered in onResume.
                                showToast("请对着麦克风说话 code=" + what);
                                VoiceCommandManager.getInstance().setActivity(VoicActivity.this);
                                VoiceCommandManager.getInstance().reset();
                            }
                        });
                    }

                }
            });

        }

        if (jid != null) {
            // Looks up a saved contact first. If none is found, it falls back to the locally
            // cached user found by JID. Either way, the header and name are filled only when a
            // profile is found.
            IM800Contact m800ContactByJID = M800SDK.getInstance().getContactManager().getContactByPhoneNumber(jid);
            LogUtils.debug("m800ContactByJID=" + m800ContactByJID);
            if (m800ContactByJID != null) {
                IM800UserProfile userProfile = m800ContactByJID.getUserProfile();
                if (userProfile != null) {
                    LogUtils.debug("userProfile=" + userProfile);
                    Glide.with(this).load(userProfile.getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_header).dontAnimate().into(ivHeader);
                    tvName.setText(userProfile.getName());
                    // The cover uses the same image URL as the header, but falls back to
                    // default_cover on error.
                    Glide.with(this).load(userProfile.getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_cover).dontAnimate().into(ivCover);
                    tvName.setText(userProfile.getName());
                }
            } else {
                IM800UserProfile m800UserByJIDFromLocal = M800SDK.getInstance().getFindUserManager().findM800UserByJIDFromLocal(jid);
                if (m800UserByJIDFromLocal != null) {
                    LogUtils.debug("m800UserByJIDFromLocal=" + m800UserByJIDFromLocal);
                    Glide.with(this).load(m800UserByJIDFromLocal.getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_header).dontAnimate().into(ivHeader);
                    tvName.setText(m800UserByJIDFromLocal.getName());
                    Glide.with(this).load(m800UserByJIDFromLocal.getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_cover).dontAnimate().into(ivCover);
                    tvName.setText(m800UserByJIDFromLocal.getName());
                }

            }
        }

        ImageView buttonAnswer = ((ImageView) this.findViewById(R.id.buttonAnswer));
        buttonAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerCall();
            }
        });

        ImageView ivQuxiao = ((ImageView) this.findViewById(R.id.iv_quxiao));
        ivQuxiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rejectCall();
            }
        });
        callReceiver = new CallCustomReceiver();
        intentFilter = new IntentFilter();
        intentFilter.addAction("cn.com.jallatec.xiaoka.call.ANSWER_PHONE");
        intentFilter.addAction("cn.com.jallatec.xiaoka.call.STOP_PHONE");
        // Registered with the CALL_CONTROL permission, so only senders holding it can answer or
        // stop the call this way.
        this.registerReceiver(callReceiver, intentFilter, "cn.com.jallatec.xiaoka.permission.CALL_CONTROL", null);
        // While call recording is active, the call is answered straight away, without waiting for
        // the user.
        if (CallRecordManager.getInstance().isRecording()) {
            CallRecordManager.getInstance().recordCall(currentCall);
            if (currentCall != null) {
                currentCall.ring();
                startCallScreen();
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Voice-reply codes are mapped to actions: 10004 answers and 10005 rejects. They are
        // registered again on every resume.
        HashMap<Integer, TextHandler> replyCallbacks = new HashMap<>();
        replyCallbacks.put(10004, new AnswerCallListener());
        replyCallbacks.put(10005, new RejectCallListener());
        IflytekOrderHandler.getInstance().addReplyCallbacks(replyCallbacks);
    }

    public class AnswerCallListener implements TextHandler {
        @Override
        public void handle(String text) {
            answerCall();
        }
    }

    public class RejectCallListener implements TextHandler {
        @Override
        public void handle(String text) {
            rejectCall();
        }
    }

    @Override
    public void onDestroy() {
        // wakeLock is never null here, because onCreate creates it before anything can return
        // early.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
        }
        if (currentCall != null) {
            currentCall.removeListener(this);
        }
        super.onDestroy();
        if (callReceiver != null) {
            unregisterReceiver(callReceiver);
        }

        AppAudioManager.getInstance().resumeAppAllAudio(pendingFlag);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The back key is consumed, so this screen can only be left by answering, rejecting,
            // or a call event.
            case KeyEvent.KEYCODE_BACK:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    protected void createWakeLock() {
        if (this.wakeLock == null) {
            // A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on as soon as it is
            // acquired. It is only created if none exists yet.
            this.wakeLock = ((PowerManager) this.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Loneworker - FULL WAKE LOCK");
        }
    }

    private void wakeAndUnlockScreen() {
        this.wakeLock.acquire();
        // The keyguard is disabled while the screen is up and re-enabled in onDestroy.
        keyguardLock = ((KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("TAG");
        keyguardLock.disableKeyguard();
    }

    private void startCallScreen() {
        Intent intent = new Intent();
        intent.setClass(VoicActivity.this, cn.com.jallatec.xiaoka.communicate.msg.CallActivity.class);
        // The callee of the current call is sent under the "callID" key, along with fixed "voic"
        // and "counter" values for CallActivity to read.
        intent.putExtra("callID", currentCall.getCallee());
        intent.putExtra("voicJid", jid);
        intent.putExtra("voic", "notnull");
        intent.putExtra("counter", false);
        LogUtils.debug("[VoicActivity.startCallScreen] jid=" + jid + ", callID=" + currentCall.getCallee());
        VoicActivity.this.startActivity(intent);
        // This screen finishes, so returning from the call screen does not come back to it.
        VoicActivity.this.finish();
    }

    @Override
    public void onCallStarted(M800Call m800Call) {

    }

    @Override
    public void onCallConnected(M800Call m800Call) {

    }

    @Override
    public void onCallRinging(M800Call m800Call) {

    }

    @Override
    public void onCallHeld(M800Call m800Call) {

    }

    @Override
    public void onCallResumed(M800Call m800Call) {

    }

    @Override
    public void onCallTerminated(M800Call m800Call) {

    }

    @Override
    public void onCallReconnecting(M800Call m800Call) {

    }

    @Override
    public void onCallAnswering(M800Call m800Call) {

    }

    @Override
    public void onCallIncoming(M800Call m800Call) {

        CallManager.setCallType("0");

    }

    @Override
    public void onCallEventReceived(M800Call m800Call, int eventType, Map<String, String> eventParams) {
        // Any call event is handled as the call ending without an answer. Ringing stops, audio
        // resumes, the type is set to "2" and the call log is saved. The finish is posted through
        // runOnUiThread because it may be called from another thread.
        ShakeVoiceUtils.stopshoc(this);
        ShakeVoiceUtils.stopmusic(this);
        AppAudioManager.getInstance().resumeAppAllAudio(pendingFlag);
        CallManager.setCallType("2");
        LogUtils.debug("[VoicActivity未接挂断]=" + CallManager.getCallType());
        LogUtils.debug("[VoicActivity=Map]=" + eventParams);
        CallLogger.getInstance().saveCallLog(m800Call);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });

    }

    @Override
    public void onCallInfoReceived(M800Call m800Call, int eventType, Map<String, String> eventParams) {

    }

    @Override
    public void onCallOutgoing(M800Call call) {

    }

    @Override
    public void onCallRemoteHeld(M800Call call) {

    }

    @Override
    public void onCallIdle(M800Call m800Call) {

    }

    @Override
    public void onCallDurationUpdated(M800Call call, long duration) {

    }

    @Override
    public void onMediaStateChanged(M800Call call, EMsmeMediaType type, boolean receiving) {

    }

    @Override
    public void onLocalVideoReady(M800Call call, SurfaceView view) {

    }

    @Override
    public void onRemoteVideoReady(M800Call call, SurfaceView view) {

    }


    @Override
    public void onCallMuteChanged(M800Call call, int type, boolean mute) {

    }

    @Override
    public void onCallStatusChanged(M800Call call, int oldStatus) {

    }

    private void answerCall() {
        // Type "0" marks the call as answered. ring() runs before switching screens, and only if a
        // call exists.
        CallManager.setCallType("0");

        LogUtils.debug("[VicActivity接听]=" + CallManager.getCallType());
        if (currentCall != null) {
            currentCall.ring();
            startCallScreen();
        }
        ShakeVoiceUtils.stopshoc(this.getApplicationContext());
        ShakeVoiceUtils.stopmusic(this.getApplicationContext());
    }

    private void rejectCall() {

        CallManager.setCallType("2");

        LogUtils.debug("[VicActivity挂断]=" + CallManager.getCallType());
        if (currentCall != null) {
            // The caller id is set to the reject text and the screen closes, but only when a call
            // exists. The ringtone and vibration are stopped either way.
            currentCall.setCallerId("Reject by User");
            finish();
        }
        ShakeVoiceUtils.stopshoc(this.getApplicationContext());
        ShakeVoiceUtils.stopmusic(this.getApplicationContext());
    }

    public class CallCustomReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.info("CallCustomReceiver.onReceive action=" + action);
            // Matches the two actions registered in onCreate; any other action is ignored.
            if ("cn.com.jallatec.xiaoka.call.ANSWER_PHONE".equals(action)) {
                answerCall();
            } else if ("cn.com.jallatec.xiaoka.call.STOP_PHONE".equals(action)) {
                rejectCall();
            }
        }

    }

}
