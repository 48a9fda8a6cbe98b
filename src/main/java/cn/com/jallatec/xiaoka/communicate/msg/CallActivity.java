/*
 * Shows and drives the screen for one M800 voice call. onCreate reads the intent extras, saves
 * each one to the "call_config" preferences, looks up contact and profile data for the avatar and
 * name, and chooses the dialing or in-call layout from CallManager's call type. onStart fetches
 * the M800Call for callId from the SDK's realtime client, registers this activity as its listener
 * and takes the shared AudioController. startTalking switches to the in-call layout, sets the call
 * type to "0" and starts CallTimer. onCallEventReceived sets the call type to "2", saves call
 * records, releases audio and may close the screen, while onCallIdle always closes it.
 */
package cn.com.jallatec.xiaoka.communicate.msg;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.communicate.contact.PhoneCallListener;
import cn.com.jallatec.xiaoka.communicate.utils.ShakeVoiceUtils;
import cn.com.jallatec.xiaoka.communicate.utils.M800CallError;
import cn.com.jallatec.xiaoka.communicate.utils.CallLogger;
import cn.com.jallatec.xiaoka.communicate.utils.CallManager;
import cn.com.jallatec.xiaoka.communicate.utils.CallRecordManager;
import cn.com.jallatec.xiaoka.iflytek.BroadcastPhrases;
import cn.com.jallatec.xiaoka.iflytek.IflytekManager;
import cn.com.jallatec.xiaoka.music.service.AppAudioManager;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.PrefsObjectHelper;

import com.bumptech.glide.Glide;
import com.m800.msme.api.M800AudioRoutes;
import com.m800.msme.api.M800Call;
import com.m800.msme.api.CallListener;
import com.m800.msme.api.VolumeListener;
import com.m800.msme.api.AudioController;
import com.m800.msme.jni.EMsmeMediaType;
import com.m800.sdk.M800SDK;
import com.m800.sdk.contact.IM800Contact;
import com.m800.sdk.contact.IM800UserProfile;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Call screen for one M800 call, named by the "callID" extra. Of the SDK callbacks below, only
 * onCallIncoming, onCallEventReceived(M800Call, int, Map) and onCallIdle do anything; the rest are
 * empty.
 */
public class CallActivity extends BaseActivity implements View.OnClickListener, VolumeListener, CallListener {

    private ImageView cancelButton;
    private ImageView avatarView;
    private RelativeLayout muteLayout;
    private RelativeLayout handsFreeLayout;
    private TextView statusText;
    private TextView nameText;
    private TextView durationText;
    private ImageView handsFreeButton;
    private ImageView muteButton;
    private ImageView backgroundView;
    /**
     * Looked up by the "voicJid" extra. callerProfile is the name and avatar source in the voic
     * branch of onCreate when no contact was found for jid.
     */
    IM800UserProfile callerProfile;
    IM800Contact callerContact;
    /**
     * The call id from the "callID" extra. onStart uses it to fetch the M800Call on every start,
     * and onCallEventReceived sets it to null.
     */
    public String callId;

    private CallTimer callTimer;
    /**
     * Set in onStart and null before that. It is the call this activity listens to, and the one
     * passed to CallRecordManager.
     */
    private M800Call call;
    /**
     * Set only in onStart. onClick and onCallEventReceived dereference it without a null check, so
     * they rely on onStart having found the call.
     */
    private AudioController audioController;
    private cn.com.jallatec.xiaoka.communicate.contact.PhoneCallListener contactStore;
    /**
     * Looked up by the "jid" extra. contact and localUserProfile are preferred, in that order, for
     * the name and avatar in both onCreate and showOutgoingCall.
     */
    IM800Contact contact;
    IM800UserProfile localUserProfile;
    String jid;
    /**
     * The last count shown by CallTimer, written on the UI thread. onResume stores it under
     * "M800Timer"/"timer".
     */
    int elapsedSeconds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.debug("[CallActivity.onCreate]");
        contactStore = new PhoneCallListener(getApplicationContext());
        setContentView(R.layout.activity_call);
        // The token returned here is passed back to resumeAppAllAudio in onDestroy and
        // onCallEventReceived, so app audio stays paused only while this screen handles the call.
        pendingFlag = AppAudioManager.getInstance().pauseAppAllAudio(CallActivity.class.getCanonicalName());
        Intent in = this.getIntent();


        String voicJid = in.getStringExtra("voicJid");
        String voic = in.getStringExtra("voic");
        jid = in.getStringExtra("jid");
        String only = in.getStringExtra("only");
        String name = in.getStringExtra("name");
        String dialing = in.getStringExtra("dialing");
        String dialingPhoneNum = in.getStringExtra("dialingphoneNum");
        callId = in.getStringExtra("callID");

        LogUtils.debug("[CallActivity.onCreate] voicJid=" + voicJid + ", voic=" + voic + ", jid=" + jid + ", only=" + only + ", name=" + name + ", dialing=" + dialing + ", dialingphoneNum=" + dialingPhoneNum + ", callID=" + callId);

        // Every extra is written, including nulls for absent ones, so each launch overwrites all
        // the "call_config" values from the previous call.
        PrefsObjectHelper.putString(this, "call_config", "voicJid", voicJid);
        PrefsObjectHelper.putString(this, "call_config", "voic", voic);
        PrefsObjectHelper.putString(this, "call_config", "jid", jid);
        PrefsObjectHelper.putString(this, "call_config", "only", only);
        PrefsObjectHelper.putString(this, "call_config", "name", name);
        PrefsObjectHelper.putString(this, "call_config", "dialing", dialing);
        PrefsObjectHelper.putString(this, "call_config", "dialingphoneNum", dialingPhoneNum);
        PrefsObjectHelper.putString(this, "call_config", "callID", callId);
        // The two lookups by voicJid and the two by jid both happen before the views are bound.
        // Any of the four results can be null, and the branches below check each one before use.
        callerContact = M800SDK.getInstance().getContactManager().getContactByPhoneNumber(voicJid);
        callerProfile = M800SDK.getInstance().getFindUserManager().findM800UserByJIDFromLocal(voicJid);

        contact = M800SDK.getInstance().getContactManager().getContactByPhoneNumber(jid);
        localUserProfile = M800SDK.getInstance().getFindUserManager().findM800UserByJIDFromLocal(jid);
        avatarView = (ImageView) findViewById(R.id.iv_touxiang);
        backgroundView = (ImageView) findViewById(R.id.iv_bitmap);
        cancelButton = (ImageView) findViewById(R.id.btn_cancel);
        handsFreeLayout = (RelativeLayout) findViewById(R.id.auto_mianti);
        muteLayout = (RelativeLayout) findViewById(R.id.auto_jingyin);
        statusText = (TextView) findViewById(R.id.yuyin);
        nameText = (TextView) findViewById(R.id.tv_call_name);
        handsFreeButton = (ImageView) findViewById(R.id.btn_mianti);
        muteButton = (ImageView) findViewById(R.id.btn_jingyin);
        durationText = (TextView) findViewById(R.id.textViewDuration);
        // ImageView.setAlpha(int) takes 0–255, so 25 leaves the background image very faint behind
        // the controls.
        backgroundView.setAlpha(25);
        cancelButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        handsFreeButton.setOnClickListener(this);


        // callTimer must exist before the branch below, because startTalking starts it.
        callTimer = new CallTimer();

        // While dialing, the speaker, mute and duration controls stay hidden; startTalking shows
        // them once the call is up.
        if (dialing != null) {
            statusText.setText("正在等待对方接收中...");
            nameText.setText(dialingPhoneNum);
            handsFreeLayout.setVisibility(View.GONE);
            muteLayout.setVisibility(View.GONE);
            durationText.setVisibility(View.INVISIBLE);
        }

        // The name shown comes from the last writer. dialing sets dialingPhoneNum, this branch may
        // replace it with a profile name, and showOutgoingCall replaces it with the "name" extra
        // when "only" is present.
        if (voic != null && voicJid != null) {
            if (contact != null) {
                IM800UserProfile userProfile = contact.getUserProfile();
                if (userProfile != null) {
                    nameText.setText(userProfile.getName());
                    if (userProfile.getProfileImageURL() != null) {
                        // The same URL is loaded twice. The avatar falls back to default_header on
                        // error, while the background falls back to default_cover.
                        Glide.with(CallActivity.this).load(userProfile.getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_header).dontAnimate().into(avatarView);
                        Glide.with(CallActivity.this).load(userProfile.getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_cover).dontAnimate().into(backgroundView);
                    }
                }
            } else if (callerProfile != null) {
                nameText.setText(callerProfile.getName());
                if (callerProfile.getProfileImageURL() != null) {
                    Glide.with(CallActivity.this).load(callerProfile.getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_header).dontAnimate().into(avatarView);
                    Glide.with(CallActivity.this).load(callerProfile.getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_cover).dontAnimate().into(backgroundView);
                }
            }
        }
        // "0" is the value startTalking stores, so a screen reopened during an established call
        // goes straight to the in-call layout.
        if (CallManager.getCallType() == "0") {
            startTalking();
            LogUtils.debug("正在通话中");
        } else {
            // Only reached when the call type is not "0". The TTS prompt plays first, and
            // ShakeVoiceUtils.calling runs from its status callback, whatever status value
            // arrives.
            showOutgoingCall(name, only);
            BroadcastPhrases.speakWithCallback("  正在呼叫好友", new IflytekManager.TtsCallback() {
                @Override
                public void onStatus(int status) {
                    ShakeVoiceUtils.calling(CallActivity.this);
                }
            });
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Consuming the back key keeps the call screen from being left with back. Every other key
        // goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            return true;

        }

        return super.onKeyDown(keyCode, event);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // If the SDK no longer knows callId, for example after the call ended and cleared it, the
        // screen closes instead of binding to nothing.
        call = M800SDK.getInstance().getRealtimeClient().getCall(callId);
        if (call == null) {
            finish();
        } else {
            call.addListener(CallActivity.this);

            //in case this is already connected, start the counter
            if (this.getIntent().getBooleanExtra("counter", false)) {
                callTimer.start();
            }

            // The route is reset to the earpiece on each start, so the hands-free icon, which
            // starts as call_mianti, matches the speaker being off.
            audioController = M800SDK.getInstance().getRealtimeClient().getAudioController();
            audioController.stop();
            audioController.setSpeakerphone(false);
            if (audioController.getAudioRoute() != M800AudioRoutes.SPEAKER) {

            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.debug("CallActivity.onResume");
        // Saves the last displayed duration in seconds whenever the screen comes back to the
        // foreground.
        PrefsObjectHelper.putInt(getApplicationContext(), "M800Timer", "timer", elapsedSeconds);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btn_cancel:
                onCancelClicked();
                break;
            case R.id.btn_mianti:
                // The toggle reads the current route from the controller rather than a local flag,
                // so it follows route changes made elsewhere. The icon is swapped to match the new
                // state.
                if (audioController.getAudioRoute() != M800AudioRoutes.SPEAKER) {
                    audioController.setSpeakerphone(true);
                    handsFreeButton.setImageResource(R.mipmap.mianti_call);
                } else {
                    audioController.setSpeakerphone(false);
                    handsFreeButton.setImageResource(R.mipmap.call_mianti);
                }

                break;
            case R.id.btn_jingyin:


                boolean mute = audioController.isMuted();
                if (audioController.isMuted()) {
                    audioController.stop();
                    muteButton.setImageResource(R.mipmap.call_jingyin);
                    LogUtils.debug("静音" + mute);
                } else {
                    audioController.start();

                    LogUtils.debug("静音" + mute);
                    muteButton.setImageResource(R.mipmap.jingyin_call);
                }

                break;
        }
    }

    private void onCancelClicked() {

        if (call != null) {
            call.accept();
        }
        if (callTimer != null) {
            callTimer.stop();
        }

    }

    /**
     * Runs from onCreate for a call that is already connected, and from the call callback onCallIncoming.
     */
    private void startTalking() {
        // Ringing and vibration started by ShakeVoiceUtils.calling during dialing are stopped once
        // talking begins.
        ShakeVoiceUtils.stopmusic(this);
        //停止震动
        ShakeVoiceUtils.stopshoc(this);

        // When reached from onCreate, onStart has not run yet, so call is still null at this
        // point.
        if (CallRecordManager.getInstance().isEnabled()) {
            CallRecordManager.getInstance().onCallStarted(call);
        }
        // Storing "0" is what makes onCreate go straight to startTalking if the screen is opened
        // again during this call.
        CallManager.setCallType("0");

        LogUtils.debug("[CallActivity通话中]=" + CallManager.getCallType());
        //initialize the counter
        callTimer.start();
        // The null check matters on the onCreate path, because audioController is only set in
        // onStart.
        if (audioController != null) {
            audioController.release();
        }
        // Because startTalking is also reached from the SDK callback onCallIncoming, its view
        // changes are posted through runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText("正在通话...");
                handsFreeLayout.setVisibility(View.VISIBLE);
                muteLayout.setVisibility(View.VISIBLE);
                durationText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Does nothing when "only" is null. In that case the layout and texts set earlier in onCreate
     * stay as they are.
     */
    private void showOutgoingCall(String name, String only) {

        if (only != null) {
            LogUtils.debug("notCalling" + only);
            if (contact != null) {
                LogUtils.debug("notCalling.m800ContactByJID");

                IM800UserProfile userProfile = contact.getUserProfile();
                LogUtils.debug("userProfile" + userProfile);
                // A contact without a profile gives a null URL, so no image is loaded and the
                // placeholders in the layout remain.
                String profileImageURL = userProfile != null ? userProfile.getProfileImageURL() : null;
                LogUtils.debug("URL" + profileImageURL);
                if (profileImageURL != null) {
                    Glide.with(CallActivity.this).load(userProfile.getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_header).dontAnimate().into(avatarView);
                    Glide.with(CallActivity.this).load(userProfile.getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_cover).dontAnimate().into(backgroundView);
                }
            } else if (localUserProfile != null) {
                LogUtils.debug("notCalling.m800UserByJIDFromLocal1");
                nameText.setText(localUserProfile.getName());
                Glide.with(CallActivity.this).load(localUserProfile.getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_header).dontAnimate().into(avatarView);
                Glide.with(CallActivity.this).load(localUserProfile.getProfileImageURL()).placeholder(R.mipmap.default_header).error(R.mipmap.default_cover).dontAnimate().into(backgroundView);
            }
            statusText.setText("正在等待对方接收中...");
            nameText.setText(name);
            handsFreeLayout.setVisibility(View.GONE);
            muteLayout.setVisibility(View.GONE);
            durationText.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    protected void onDestroy() {
        // Removing the listener stops SDK callbacks from reaching a destroyed activity. The timer
        // is cancelled so no further UI updates are posted.
        super.onDestroy();

        if (call != null) {
            call.removeListener(this);
        }
        if (callTimer != null) {
            callTimer.stop();
        }

        AppAudioManager.getInstance().resumeAppAllAudio(pendingFlag);
    }


    @Override
    public void onVolumeChanged(int volume) {
    }


    @Override
    public void onCallStarted(M800Call call) {

    }

    @Override
    public void onCallConnected(M800Call call) {
    }

    @Override
    public void onCallRinging(M800Call call) {

    }

    @Override
    public void onCallHeld(M800Call call) {
    }

    @Override
    public void onCallResumed(M800Call call) {

    }

    @Override
    public void onCallTerminated(M800Call call) {
    }

    @Override
    public void onCallReconnecting(M800Call call) {

    }

    @Override
    public void onCallAnswering(M800Call call) {

    }

    /**
     * An incoming-call callback on this call is treated as the point where talking starts.
     */
    @Override
    public void onCallIncoming(M800Call m800Call) {
        startTalking();

    }

    @Override
    public void onCallEventReceived(M800Call call, int eventType, Map<String, String> eventParams) {
        ShakeVoiceUtils.stopshoc(this);
        ShakeVoiceUtils.stopmusic(this);
        // Audio is resumed here as well as in onDestroy, with the same pendingFlag token, so a
        // call event returns app audio before the screen closes.
        AppAudioManager.getInstance().resumeAppAllAudio(pendingFlag);
        CallManager.setCallType("2");
        LogUtils.debug("[CallActivity挂断]=" + CallManager.getCallType());
        if (CallRecordManager.getInstance().isEnabled()) {
            CallRecordManager.getInstance().onCallEnded(this.call, false);
        }
        // CallRecordManager receives the field this.call, while CallLogger receives the call
        // passed to this callback.
        CallLogger.getInstance().saveCallLog(call);

        // The "Code" entry may be missing, which gives null here. M800CallError.CallError decides
        // what that code means.
        final String code = eventParams.get("Code");

        // Clearing the field means a later onStart lookup with the cleared id can end in finish.
        callId = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a code that M800CallError maps to "通话结束" closes the screen here. Other
                // codes leave it open until onCallIdle or the user leaves.
                if ("通话结束".equals(M800CallError.CallError(code))) {
                    finish();
                }
            }
        });

        // This runs right after posting the UI runnable, so audio cleanup does not wait for
        // finish.
        audioController.release();
        audioController.setSpeakerphone(false);
        audioController.stop();

    }

    @Override
    public void onCallInfoReceived(M800Call call, int eventType, Map<String, String> eventParams) {

    }

    @Override
    public void onCallOutgoing(M800Call m800Call) {
    }

    @Override
    public void onCallRemoteHeld(M800Call m800Call) {

    }

    @Override
    public void onCallIdle(M800Call call) {
        // Whatever state the screen is in, an idle call closes it.
        finish();
    }

    @Override
    public void onCallDurationUpdated(M800Call call, long duration) {
    }

    @Override
    public void onMediaStateChanged(M800Call m800Call, EMsmeMediaType eMsmeMediaType, boolean enable) {

    }

    @Override
    public void onLocalVideoReady(M800Call m800Call, SurfaceView surfaceView) {

    }

    @Override
    public void onRemoteVideoReady(M800Call m800Call, SurfaceView surfaceView) {

    }

    @Override
    public void onCallMuteChanged(M800Call m800Call, int mediaType, boolean muted) {

    }

    @Override
    public void onCallStatusChanged(M800Call m800Call, int status) {

    }


    /**
     * Counts the call duration in seconds and shows it as h:mm:ss.
     */
    private class CallTimer {

        /**
         * A new java.util.Timer is created on start and dropped on stop. Its ticks run on that
         * timer's own thread, not the UI thread.
         */
        private Timer timer;

        /**
         * Guards start: getAndSet(true) lets only the first start on this CallTimer schedule the
         * timer. stop does not clear it, so repeated calls from onStart and startTalking create
         * one timer at most.
         */
        private AtomicBoolean running = new AtomicBoolean(false);
        /**
         * Never reset, so the count keeps growing for as long as the timer runs.
         */
        private AtomicInteger seconds = new AtomicInteger(0);


        public CallTimer() {
        }

        public void start() {
            if (!running.getAndSet(true)) {
                timer = new Timer();

                // With a delay of 0 the first tick runs at once, so the display shows 0:00:01 as
                // soon as the timer starts and then updates about once per second.
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        seconds.incrementAndGet();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Example: with seconds at 3725, the hours are 3725/3600 = 1, the
                                // minutes are (3725%3600)/60 = 2 and the seconds are 3725%60 = 5,
                                // shown as "1:02:05".
                                durationText.setText(String.format("%d:%02d:%02d", seconds.get() / 3600, (seconds.get() % 3600) / 60, (seconds.get() % 60)));
                                // Written on the UI thread after the text is updated. This is the
                                // value onResume stores.
                                elapsedSeconds = seconds.get();
                                LogUtils.debug("Calli" + elapsedSeconds);
                            }
                        });
                    }
                }, 0, 1000);
            }
        }

        //停止
        public void stop() {
            // The null check makes repeated calls, from onCancelClicked and then onDestroy, do
            // nothing after the first. purge drops the cancelled task from the timer's queue.
            if (timer != null) {
                timer.cancel();
                timer.purge();
                timer = null;
            }
        }


    }
}
