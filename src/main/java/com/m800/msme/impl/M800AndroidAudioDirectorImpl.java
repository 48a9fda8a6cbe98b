/*
 * Drives call audio on Android: it plays DTMF, ringback and connected tones through SoundPool,
 * sets audio focus and audio mode during a call, routes audio to a Bluetooth headset over SCO, and
 * reports mute and route state. getInstance hands out one shared object, and initialize(Context)
 * must run first to create the AudioManager, the pools and the handler thread. The tone methods
 * only post messages whose codes are DoWhat ordinals; AudioHandler plays or stops tones on its own
 * thread, while the SoundPool load listener clears loading flags and re-posts tones that were
 * asked for too early. setCommunicationMode(true) saves the old audio mode, routes audio and
 * builds the voice pool; setCommunicationMode(false) restores that mode, releases the pool and
 * unregisters the SCO receiver.
 */
package com.m800.msme.impl;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.common.base.Strings;
import com.m800.msme.api.CommonLog;
import com.m800.msme.api.M800AudioRoutes;
import com.m800.msme.jni.MSMEAndroidAudioDirector;

/**
 * Overrides the MSMEAndroidAudioDirector methods for mute, tones and route, and is itself the
 * focus listener passed to requestAudioFocus and abandonAudioFocus.
 */
public class M800AndroidAudioDirectorImpl extends MSMEAndroidAudioDirector implements
        AudioManager.OnAudioFocusChangeListener {
    private final static String TAG = M800AndroidAudioDirectorImpl.class.getSimpleName();
    /**
     * The load listener and the public tone methods call through this reference, so they post to
     * the handler of the object that getInstance created.
     */
    private static M800AndroidAudioDirectorImpl instance = null;

    // AudioManager
    private AudioManager audioManager = null;

    // Sound pool
    // We use SoundPool for voice call sound
    private SoundPool voiceCallSoundPool = null;
    // SoundPool for DTMF sound
    private SoundPool dtmfSoundPool = null;

    // DTMF sound
    private int dtmfSoundId = -1;

    // Calling tone
    private int callingToneSoundId = -1;
    /**
     * Stream ID returned by SoundPool.play for the looping ringback; STOP_CALLING passes it to
     * stop. It stays 0 until the first ringback plays.
     */
    private int callingTonePlayId;

    // Connected tone
    private int connectedSoundId = -1;

    /**
     * Created in initialize on a dedicated HandlerThread, so tone requests run one at a time, in
     * the order they were posted.
     */
    private AudioHandler handler;
    private boolean initialized = false;
    /**
     * Written on every setCommunicationMode call, even one that returns early; setBluetoothSco
     * starts SCO only while this is true.
     */
    private boolean communicationMode;

    private Context context;

    /**
     * Set when requestAudioFocus is not granted. A later AUDIOFOCUS_GAIN clears it and reapplies
     * SCO routing, and turning communication mode off also clears it.
     */
    private boolean focusRequestFailed = false;
    /**
     * Audio mode to restore when communication mode turns off; it stays 0 until a pass that turns
     * the mode on has run.
     */
    private int previousAudioMode = 0;

    /**
     * True from pool creation until the listener reports a successful load of the ringback sample.
     * A load that fails with a non-zero status leaves it set, and releaseSoundPool clears it.
     */
    private boolean callingToneLoading = false;
    private boolean connectedSoundLoading = false;

    /**
     * Records a ringback request made while the sample was loading; the load listener consumes it
     * and re-posts PLAY_CALLING.
     */
    private boolean callingTonePending = false;
    /**
     * The same as callingTonePending, but for the connected tone, which the listener replays
     * through playConnectedTone.
     */
    private boolean connectedTonePending = false;

    /**
     * The communication state last applied. setCommunicationMode skips repeat calls with the same
     * value unless playRingback is true, and uses the old value to decide whether to save
     * previousAudioMode.
     */
    private boolean communicationModeEnabled = false;

    /**
     * True when the headset proxy reports at least one connected device; while it is true,
     * getAudioRoute reports BLUETOOTH even if SCO and A2DP are off.
     */
    private static boolean bluetoothConnected = false;
    private static BluetoothAdapter bluetoothAdapter;
    private static BluetoothHeadset bluetoothHeadset;
    /**
     * Non-null from the first successful SCO start until communication mode is turned off, so it
     * also marks that SCO was started during the current call.
     */
    private BroadcastReceiver scoReceiver;

    /**
     * Brand and model pairs, matched case-insensitively against Build.BRAND and Build.MODEL, that
     * get MODE_IN_CALL while the ringer is silent or on vibrate.
     */
    private enum CallModeDevice {
        Coolpad_8297_T01("Coolpad", "Coolpad 8297-T01"),
        HUAWEI_H60_L01("Huawei", "H60-L01");

        private final String brand;
        private final String model;

        private CallModeDevice(String brand, String model) {
            this.brand = brand;
            this.model = model;
        }
    }
    
    // message codes are the ordinals of DoWhat
    private enum DoWhat {
        /**
         * Reordering these constants changes the message codes. Only PLAY_DTMF, PLAY_CALLING,
         * STOP_CALLING and PLAY_CONNECTED have a case in handleMessage; the other codes fall
         * through the switch and do nothing.
         */
        PLAY_DTMF,
        STOP_DTMF,

        PLAY_CALLING,
        STOP_CALLING,

        PLAY_SECOND_CALL,
        STOP_SECOND_CALL,

        PLAY_CONNECTED,

        PLAY_HOLDING_TONE,
        STOP_HOLDING_TONE
    }

    private class AudioHandler extends Handler {

        /**
         * Set when PLAY_CALLING starts the ringback path, before the sound actually plays, and
         * cleared by STOP_CALLING; isPlaying reads it from other threads.
         */
        private boolean ringbackPlaying = false;

        public AudioHandler(Looper looper) {
            super(looper);
        }

        public boolean isRingbackPlaying() {
            return ringbackPlaying;
        }

        @Override
        public void handleMessage(Message msg) {
            // The message code indexes the constants directly, so what=2 maps to PLAY_CALLING and
            // a code past the last constant throws.
            DoWhat type = DoWhat.values()[msg.what];
            // This snapshots the pool before any initSoundPool call. PLAY_CALLING refreshes it after
            // creating the pool; elsewhere a pool that the same message creates is not seen
            // through tmpPool.
            SoundPool tmpPool = voiceCallSoundPool;

            switch (type) {
                case PLAY_DTMF:
                    // The ID is positive only when the DTMF sample was found and loaded; the
                    // current DTMF stream volume index is used for both channels.
                    if (dtmfSoundId > 0) {
                        float volume = audioManager.getStreamVolume(AudioManager.STREAM_DTMF);
                        dtmfSoundPool
                                .play(dtmfSoundId, volume, volume, 0 , 0, 1.0f);
                    }
                    break;
                case PLAY_CALLING:
                    // Recreates the voice pool if releaseSoundPool dropped it; a new pool puts
                    // both samples back into the loading state.
                    initSoundPool();
                    tmpPool = voiceCallSoundPool;
                    CommonLog.verbose(TAG, "handleMessage(): " + callingToneLoading);

                    if (!callingToneLoading) {
                        // A second PLAY_CALLING arriving while ringback is flagged is dropped, so
                        // the loop is never started twice.
                        if (ringbackPlaying) {
                            CommonLog.verbose(TAG, "handleMessage() -> ringback is playing. return");
                            return;
                        }

                        // Flagged before the play is posted, so a PLAY_CALLING that is already
                        // queued sees it and returns.
                        ringbackPlaying = true;

                        initSoundPool();

                        // Check SoundPool release
                        if (tmpPool != null) {
                            // new Handler() here binds to the looper of this handler thread, so
                            // the runnable runs after the current message finishes. It re-reads
                            // voiceCallSoundPool because the pool may have been released in
                            // between.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    // Skips the play when lastCallId already equals currentCallId,
                                    // so each call ID hears the ringback at most once.
                                    if (isRingbackAlreadyPlayed()) {
                                        CommonLog.verbose(TAG,"This call's ringback tone had been played already!");
                                    } else {
                                        lastCallId = currentCallId;

                                        SoundPool tmpPool = voiceCallSoundPool;
                                        if (tmpPool != null && callingToneSoundId > 0) {
                                            float volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                                            CommonLog.verbose(TAG, "handleMessage(): ringback play #1");
                                            // A loop value of -1 repeats the tone until
                                            // STOP_CALLING stops this stream ID.
                                            callingTonePlayId = tmpPool.play(callingToneSoundId, volume, volume, 0, -1, 1.0f);
                                            CommonLog.verbose(TAG, "Handler -> PLAY_CALLING mCallingTonePlayID " + callingTonePlayId);
                                        } else {
                                            CommonLog.verbose(TAG, "handleMessage(): voice sound pool is null");
                                            CommonLog.verbose(TAG, "Handler -> PLAY_CALLING, mVoiceCallSoundPool released");
                                        }
                                    }
                                }
                            }, 0);
                        }
                    } else {
                        // Takes the lock the load listener uses, so checking callingToneLoading
                        // and setting the pending flag cannot interleave with the callback
                        // clearing it; if loading has just finished, the request is posted again.
                        synchronized (M800AndroidAudioDirectorImpl.this) {
                            if (callingToneLoading) {
                                callingTonePending = true;
                            } else {
                                playCallingTone();
                            }
                        }
                    }
                    CommonLog.verbose(TAG, "Handler -> PLAY_CALLING" + callingTonePlayId);
                    break;
                case STOP_CALLING:
                    CommonLog.verbose(TAG, "Handler -> STOP_CALLING" + callingTonePlayId);
                    // Drops any deferred request, marks the current call as already played, and
                    // removes queued PLAY_CALLING messages, so a stopped ringback does not restart
                    // for this call.
                    callingTonePending = false;
                    lastCallId = currentCallId;
                      
                    handler.removeMessages(DoWhat.PLAY_CALLING.ordinal());

                    // Stops only after a start was flagged; the stop uses the pool snapshot taken
                    // when the message was received.
                    if (ringbackPlaying) {
                        ringbackPlaying = false;
                        if (tmpPool != null) {
                            tmpPool.stop(callingTonePlayId);
                        } else {
                            CommonLog.verbose(TAG, "mVoiceCallSoundPool has already released.");
                        }
                    } else {
                        CommonLog.verbose(TAG, "Handler -> PLAY_CALLING. Ignored. Not yet playing");
                    }

                    break;
                case PLAY_CONNECTED:
                    CommonLog.verbose(TAG, "Handler -> PLAY_CONNECTED");

                    // Plays once (loop 0) at priority 1 when the sample is ready; while it is
                    // loading, the request is stored and the load listener replays it.
                    if (!connectedSoundLoading) {
                        initSoundPool();
                        if (tmpPool != null && connectedSoundId > 0) {
                            tmpPool.play(connectedSoundId, 5, 5, 1, 0, 1.0f);
                        }
                    } else {
                        connectedTonePending = true;
                    }
                    break;
            }
        }
    }

    /**
     * Runs when a sample finishes loading. Status 0 means success, and the sample ID shows which
     * tone is ready, so a deferred request for that tone is posted again.
     */
    private SoundPool.OnLoadCompleteListener loadCompleteListener = new SoundPool.OnLoadCompleteListener() {

        @Override
        public void onLoadComplete(SoundPool pool, int sampleId, int status) {
            if (status == 0) {
                if (callingToneSoundId == sampleId) {
                    CommonLog.verbose(TAG, "CallingTone loaded: " + callingToneSoundId);
                    // Uses the same lock as the handler's pending check, so the request is either
                    // seen here or was never recorded as pending.
                    synchronized (M800AndroidAudioDirectorImpl.this) {
                        callingToneLoading = false;
                        if (callingTonePending) {
                            callingTonePending = false;
                            instance.playCallingTone();
                        }
                    }
                } else if (connectedSoundId == sampleId) {
                    CommonLog.verbose(TAG, "ConnectedSound loaded: " + connectedSoundId);
                    connectedSoundLoading = false;
                    if (connectedTonePending) {
                        connectedTonePending = false;
                        instance.playConnectedTone();
                    }
                }
            }
        }
    };

    private M800AndroidAudioDirectorImpl() {

    }

    /**
     * Lazily creates the shared instance on the first call, and every later call returns the same
     * object.
     */
    public static M800AndroidAudioDirectorImpl getInstance() {
        if (instance == null) {
            instance = new M800AndroidAudioDirectorImpl();
        }
        return instance;
    }

    /**
     * The three tone helpers only post a message and return at once; the handler thread does the
     * work.
     */
    private void stopCallingTone() {
        handler.sendEmptyMessage(DoWhat.STOP_CALLING.ordinal());
    }

    private void playCallingTone() {
        handler.sendEmptyMessage(DoWhat.PLAY_CALLING.ordinal());
    }

    private void playConnectedTone() {
        handler.sendEmptyMessage(DoWhat.PLAY_CONNECTED.ordinal());
    }

    public boolean isInitialized() {
       return initialized;
    }

    /**
     * Looks the name up among the app package's raw resources. The result is 0 when the name is
     * not found or resources are null, and callers treat only values above 0 as present.
     */
    private int getRawResourceId(String name) {
        int resourceId = 0;
        Resources resources = context.getResources();
        if (resources != null) {
            resourceId = resources.getIdentifier(name, "raw", context.getPackageName());
        }
        return resourceId;
    }

    /**
     * Context and audioManager are set first because getRawResourceId and initSoundPool read them;
     * the handler and the initialized flag follow the pools, and Bluetooth is set up only when the
     * BLUETOOTH permission is granted.
     */
    public void initialize(Context context) {
        this.context = context;
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        // DTMF
        dtmfSoundPool = new SoundPool(3, AudioManager.STREAM_DTMF, 0);

        int dtmf1024Id = getRawResourceId("dtmf_1024");

        if (dtmf1024Id > 0) {
            try {
                dtmfSoundId = dtmfSoundPool.load(context, dtmf1024Id, 1);
            } catch (Exception e) {
                CommonLog.errorWithThrowable(TAG, "Cannot load dtmf_1024", e);
                dtmfSoundId = -1;
            }
        }

        // Clearing the field makes initSoundPool build a new voice pool instead of keeping an
        // existing one.
        voiceCallSoundPool = null;

        initSoundPool();

        HandlerThread handlerThread = new HandlerThread("MSMEAndroidAudioDirectorImpl");
        handlerThread.start();
        handler = new AudioHandler(handlerThread.getLooper());
        initialized = true;

        // initialze bluetooth adapter
        if (this.context.checkCallingOrSelfPermission(android.Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && bluetoothAdapter != null) {
                BluetoothProfile.ServiceListener profileListener = createProfileListener();
                // getProfileProxy answers asynchronously through the listener, which stores the
                // headset proxy and may start SCO.
                bluetoothAdapter.getProfileProxy(this.context, profileListener,
                        BluetoothProfile.HEADSET);
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
            } else {
                CommonLog.verbose(TAG, "SDK <=10, Cannot add mProfileListener");
            }
        }
    }

    @SuppressWarnings("deprecation")
    public synchronized void initSoundPool(){
        if (voiceCallSoundPool == null) {
            CommonLog.verbose(TAG, "initializeSoundPool");
            SoundPool pool = new SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0);
            pool.setOnLoadCompleteListener(loadCompleteListener);
            callingToneLoading = true;
            connectedSoundLoading = true;
            CommonLog.verbose(TAG, "ringback init");
            int bellRingbackId = getRawResourceId("bell_ringback");
            if (bellRingbackId > 0) {
                try {
                    callingToneSoundId = pool.load(context, bellRingbackId, 1);
                } catch (Exception e) {
                    CommonLog.errorWithThrowable(TAG, "Cannot load bell_ringback", e);
                    callingToneSoundId = -1;
                }
            }

            int connectedId = getRawResourceId("connected");
            if (connectedId > 0) {
                try {
                    connectedSoundId = pool.load(context, connectedId, 1);
                } catch (Exception e) {
                    CommonLog.errorWithThrowable(TAG, "Cannot load connected", e);
                    connectedSoundId = -1;
                }
            }

            // The pool is published only after its loads were queued, so handler code reading the
            // field sees either null or a pool whose samples are loading.
            voiceCallSoundPool = pool;
        }
    }

    /**
     * The field is cleared before release, so code that re-reads it afterwards sees null; the
     * loading flags reset, but the pending flags are left as they are.
     */
    public synchronized void releaseSoundPool() {
        SoundPool tmpPool = voiceCallSoundPool;
        if (tmpPool != null) {
            voiceCallSoundPool = null;
            CommonLog.verbose(TAG, "releaseSoundPool");
            tmpPool.release();
            callingToneLoading = false;
            connectedSoundLoading = false;
        }
    }

    @Override
    public void mute() {
        if (audioManager != null || isInitialized()) {
            audioManager.setMicrophoneMute(true);
        } else {
            CommonLog.error2(TAG, "Mute is call but audio is not initialized");
        }
    }

    @Override
    public void unmute() {
        if (audioManager != null || isInitialized()) {
            audioManager.setMicrophoneMute(false);
        } else {
            CommonLog.error2(TAG, "Mute is call but audio is not initialized");
        }
    }

    @Override
    public boolean isMute() {
        boolean isMute = false;
        if (audioManager != null || isInitialized()) {
            isMute = audioManager.isMicrophoneMute();
        } else {
            CommonLog.error2(TAG, "Mute is call but audio is not initialized");
        }
        return isMute;
    }

    @Override
    public void setActive(boolean active) {
        if (audioManager != null || isInitialized()) {
            CommonLog.verbose(TAG, "gainAudioPriorityForCall " + active);
            setAudioFocus(active);
        } else {
            CommonLog.error2(TAG, "Mute is call but audio is not initialized");
        }
    }

    /**
     * Picks transient exclusive focus on API 19 and later and plain transient focus below that; a
     * denied request sets focusRequestFailed, while the result of abandoning focus is only logged.
     */
    private void setAudioFocus(boolean enabled) {
        // AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE is available since
        // level 19.
        // set to AUDIOFOCUS_GAIN_TRANSIENT if SDK < 19

        int audioFocusType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            audioFocusType = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE;
        }

        if (enabled) {
            int audioFocusResult = audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_VOICE_CALL, audioFocusType);
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED != audioFocusResult) {
                focusRequestFailed = true;
                CommonLog.error2(TAG, "failed to gain Audio Focus for Call !!!"
                        + audioFocusResult);
            }
        } else {
            CommonLog.error2(TAG, "\tmAudioManager.abandonAudioFocus(this);");
            if (audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                CommonLog.info2(TAG, "Abandonning focus worked.");
            } else {
                CommonLog.info2(TAG, "Abandonning focus failed.");
            }
        }
    }
 
    @SuppressWarnings("deprecation")
    public synchronized void setCommunicationMode(boolean enabled, boolean playRingback, String callId) {
        CommonLog.verbose(TAG, "setCommunicationMode enabled=" + enabled
                + " force=" + playRingback + " callId=" + callId);

        communicationMode = enabled;

        if (communicationModeEnabled == enabled && !playRingback) {
            CommonLog.verbose(TAG, "Communication mode was previously already set to " + enabled);
            return;
        }

        boolean wasEnabled = communicationModeEnabled;
        communicationModeEnabled = enabled;

        setAudioFocus(enabled);

        if (enabled) {
            // The mode is saved for restoring when communication mode is turned off. It is
            // captured only when communication mode was previously off.
            if (!wasEnabled) {
                previousAudioMode = audioManager.getMode();
            }
            
            updateBluetoothState();
            // updateBluetoothState first refreshes bluetoothConnected, which getAudioRoute reads;
            // communicationMode is already true here, so setBluetoothSco may start SCO.
            setBluetoothSco( getAudioRoute() == M800AudioRoutes.BLUETOOTH);
            
            // We will ignore setting audio mode for Samsung Note 2 GT-N7100
            if (android.os.Build.BRAND.equalsIgnoreCase("samsung") && android.os.Build.MODEL.equalsIgnoreCase("GT-N7100")) {
                CommonLog.verbose(TAG, "setCommunicationMode - ignoring for Samsung Note-2 GT-N7100");
            } else {
                int mode = AudioManager.MODE_IN_COMMUNICATION;

                // Listed devices use MODE_IN_CALL while the ringer is silent or vibrate.
                int ringerMode = audioManager.getRingerMode();
                if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    for (CallModeDevice device : CallModeDevice.values()) {
                        if (android.os.Build.BRAND.equalsIgnoreCase(device.brand)
                                && android.os.Build.MODEL.equalsIgnoreCase(device.model)) {
                            mode = AudioManager.MODE_IN_CALL;
                            CommonLog.info2(TAG, "Set audio mode to MODE_IN_CALL");
                            break;
                        }
                    }
                }

                // Defaults to MODE_IN_COMMUNICATION; MODE_IN_CALL is used only when the ringer is
                // silent or on vibrate and the device matches a CallModeDevice entry.
                audioManager.setMode(mode);
            }

            // The ringback's once-per-call check compares this ID with lastCallId.
            currentCallId = callId;

            initSoundPool();

        } else {
            CommonLog.verbose(TAG, "setCommunicationMode off ");

            focusRequestFailed = false;

            // This restores the mode saved when the mode was last turned on, or 0 if no pass has run.
            audioManager.setMode(previousAudioMode);

            // After the release, a posted ringback runnable reads null and plays nothing.
            releaseSoundPool();

            // Runs only if SCO was started during this call; communicationMode is false by now, so
            // setBluetoothSco takes its stop branch.
            if (scoReceiver != null) {
                setBluetoothSco(false);
            }

            // unregister receiver
            if (context != null && scoReceiver != null) {
                CommonLog.verbose("testblue", "Call terminated, unregister bluetooth sco state receiver");
                context.unregisterReceiver(scoReceiver);
                scoReceiver = null;
            }
        }
    }

    @Override
    public void playRingback() {
        if (audioManager != null || isInitialized()) {
            instance.playCallingTone();
        } else {
            CommonLog.error2(TAG, "Mute is call but audio is not initialized");
        }
    }

    @Override
    public void playDisconnect() {
        if (audioManager != null || isInitialized()) {
            instance.playConnectedTone();
        } else {
            CommonLog.error2(TAG, "Mute is call but audio is not initialized");
        }
    }

    @Override
    public void stop() {
        if (audioManager != null || isInitialized()) {
            instance.stopCallingTone();
        } else {
            CommonLog.error2(TAG, "Mute is call but audio is not initialized");
        }
    }

    @Override
    public boolean isPlaying() {
        boolean isPlaying = false;
        if (audioManager != null || isInitialized()) {
            // True from the time PLAY_CALLING is handled, even before the sound starts or when the
            // play is skipped for an already-played call ID.
            isPlaying = handler.isRingbackPlaying();
        } else {
            CommonLog.error2(TAG, "Mute is call but audio is not initialized");
        }
        return isPlaying;
    }

    /**
     * Because getAudioRoute ranks Bluetooth above the speaker, a connected headset still reads as
     * BLUETOOTH, so SCO is restarted only when the speaker is being turned off.
     */
    public void setSpeakerphone(boolean loudSpeaker) {
        if (audioManager != null || isInitialized()) {
            
            audioManager.setSpeakerphoneOn(loudSpeaker);
            
            updateBluetoothState();
            
            // switching back to device from Bluetooth
            if( getAudioRoute() == M800AudioRoutes.BLUETOOTH && !loudSpeaker) {
              setBluetoothSco(true);
            }
        } else {
            CommonLog.error2(TAG, "Mute is call but audio is not initialized");
        }
    }

    /**
     * Synchronized with the pool methods. SCO starts only when it is available, enabled is true
     * and communicationMode is on; the receiver is registered once per call, any exception is
     * logged, and every other case stops SCO.
     */
    public synchronized void setBluetoothSco(boolean enabled) {
        CommonLog.verbose(TAG, "Set Bluetooth "+enabled );

        if (audioManager != null || isInitialized()) {
            boolean bluetoothScoAvailable = audioManager.isBluetoothScoAvailableOffCall();
            CommonLog.verbose(TAG+" bluetooth"," bluetoothScoAvailableOffCall "+bluetoothScoAvailable);
            
            
            // turn on SCO only if
            // - enable flag is true      AND  
            // - comm mode is on         AND
            // - SCO is available
            if( bluetoothScoAvailable && enabled && communicationMode) {
              CommonLog.verbose(TAG+" bluetooth","start");
              try {
                audioManager.startBluetoothSco();
                
                // register to receive broadcast on bluetooth sco state
                if( scoReceiver==null ) {
                  CommonLog.verbose(TAG,"Register ScoStateReceiver");
                  scoReceiver =new ScoStateReceiver(); 
                  if( context!=null ) {
                    // With a null context the receiver is still stored but never registered, so a
                    // later start does not try to register it again.
                    context.registerReceiver( scoReceiver , new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED ));
                  }
                  
                }
                audioManager.setBluetoothScoOn(true);
                
              } catch ( Exception pnf ) {
                CommonLog.error2(TAG+"bluetooth", pnf.toString());
              }
            }
            else
            {
              CommonLog.verbose(TAG+" bluetooth","stop");
              audioManager.setBluetoothScoOn(false);
              audioManager.stopBluetoothSco();
              
            }
        } else {
            CommonLog.error2(TAG, "Mute is call but audio is not initialized");
        }
    }

    /**
     * Bluetooth wins if SCO is on, A2DP is on or a headset is connected; after that the speaker,
     * otherwise the earpiece. UNKNOWN comes back only from the error branch.
     */
    public M800AudioRoutes getAudioRoute() {
        M800AudioRoutes route = M800AudioRoutes.UNKNOWN;
        if (audioManager != null || isInitialized()) {

            if( audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn() || bluetoothConnected  ){
                route = M800AudioRoutes.BLUETOOTH;
                CommonLog.verbose(TAG, "Route = M800AudioRoutes.BLUETOOTH");
            }else if (audioManager.isSpeakerphoneOn()) {
                CommonLog.verbose(TAG, "Route = M800AudioRoutes.SPEAKER");
                route = M800AudioRoutes.SPEAKER;
            } else {
                CommonLog.verbose(TAG, "Route = M800AudioRoutes.EARPIECE");
                route = M800AudioRoutes.EARPIECE;
            }
        } else {
            CommonLog.error2(TAG, "Mute is call but audio is not initialized");
        }
        return route;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        CommonLog.verbose(TAG, "onAudioFocusChange " + focusChange);
        
        if( focusChange==AudioManager.AUDIOFOCUS_GAIN && focusRequestFailed ) {
            focusRequestFailed = false;
            setBluetoothSco( getAudioRoute() == M800AudioRoutes.BLUETOOTH );
        }
        
        WeakCallbackRegistry.getInstance().dispatchEvent(focusChange);
    }


    // Avoid playing the ringback tone twice for the same call id
    private static String currentCallId = null, lastCallId = null;
    /**
     * For example, current "a" and last "a" give true, while a null or empty last ID gives false,
     * so a new call can play its ringback.
     */
    private static boolean isRingbackAlreadyPlayed() {
        return (!Strings.isNullOrEmpty(lastCallId) && !Strings.isNullOrEmpty(currentCallId)
                && currentCallId.equals(lastCallId) );
    }
    
    
  // listing bluetooth devices
    private void updateBluetoothState() {
      // BluetoothProfile needs API 11; older devices or a missing adapter or headset proxy report
      // no connected headset.
      if( android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB && bluetoothAdapter!=null ) {
        if(bluetoothHeadset != null) {
          bluetoothConnected = !bluetoothHeadset.getConnectedDevices().isEmpty();
        } else {
          bluetoothConnected = false;
          CommonLog.verbose(TAG,"SDK level<=10, Cannot add mProfileListener");
        }
      } else {
        bluetoothConnected = false;
      }
    }
    
    

    @TargetApi(11)
    private BluetoothProfile.ServiceListener createProfileListener() {
        return new BluetoothProfile.ServiceListener() {

            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.HEADSET) {
                    bluetoothHeadset = null;
                    bluetoothConnected = false;
                    CommonLog.verbose(TAG,"Bluetooth onServiceDisconnected");
                }
            }

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                // Stores the headset proxy and, if a device is connected while AudioManager is
                // already in MODE_IN_COMMUNICATION, starts SCO for the call in progress.
                if (profile == BluetoothProfile.HEADSET) {
                    bluetoothHeadset = (BluetoothHeadset)proxy;
                    CommonLog.verbose(TAG,"Bluetooth onServiceConnected");                      
                    bluetoothConnected = !bluetoothHeadset.getConnectedDevices().isEmpty();
                    if( bluetoothConnected && audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION ) {
                        setBluetoothSco(true);
                    }
                }
                
            }
        };
    }
    
    /**
     * Registered only while SCO is in use; it mirrors SCO audio state broadcasts into
     * AudioManager's SCO-on flag.
     */
    private class ScoStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
                CommonLog.verbose(TAG, "receive broadcast: ACTION_SCO_AUDIO_STATE_UPDATED");

                // A missing extra reads as -1 and reaches the final branch, where it is only
                // logged.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);

                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    CommonLog.verbose(TAG, "AudioManager.SCO_AUDIO_STATE_CONNECTED");
                    audioManager.setBluetoothScoOn(true);
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    CommonLog.verbose(TAG, "AudioManager.SCO_AUDIO_STATE_DISCONNECTED");
                    // On disconnect, the SCO request is also stopped so that AudioManager stops
                    // routing to a link that is gone.
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                } else if (state == AudioManager.SCO_AUDIO_STATE_CONNECTING) {
                  CommonLog.verbose(TAG, "AudioManager.SCO_AUDIO_STATE_CONNECTING");
                } else {
                    CommonLog.verbose(TAG, "AudioManager " + state);
                }
            }
        }

    }

}
