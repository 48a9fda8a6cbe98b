/*
 * The button works as a touch state machine over three flags: recording, which the screen sets and
 * finishRecording clears, plus wantToCancel and overlayShown, which every press resets. A
 * main-thread runnable polls every 100 ms from the finger going down until it lifts. It opens the
 * overlay once recording turns true and feeds it the current amplitude. On lift or cancel, the
 * static AudioRecorder is stopped, the overlay is closed, and the clip is either passed on or
 * deleted.
 */
package cn.com.jallatec.xiaoka.communicate.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import cn.com.jallatec.xiaoka.communicate.msg.audioutils.AudioRecorder;

import java.io.File;

/**
 * Hold-to-talk button of the chat screen. The screen starts the recorder on a long press and sets
 * {@link #recording}; while the finger stays down the overlay shows the voice level, sliding up
 * arms cancelling, and lifting the finger stops the recorder and hands the clip to the listener.
 */
public class AudioRecordButton extends Button {

    /** A finger moved this far above the button cancels the recording. */
    private static final int CANCEL_DISTANCE_PX = 50;
    /** Shorter clips are dropped as too short. */
    private static final long MIN_DURATION_MILLIS = 1000;
    /**
     * Voice levels handed to the overlay run from 1 to MAX_LEVEL.
     */
    private static final int MAX_LEVEL = 7;
    private static final long LEVEL_INTERVAL_MILLIS = 100;

    public interface AudioFinishRecorderListener {
        void onFinished(float seconds, String filePath);

        void onCancelled();
    }

    /** Set by the screen once the recorder has been started for this press; polled while the
     * finger is down. */
    public boolean recording;

    private final AudioRecorder recorder = new AudioRecorder();
    /**
     * The handler is bound to the main looper, so the polling runnable touches the overlay on the
     * UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecordingView dialogManager;
    private AudioFinishRecorderListener listener;
    private boolean wantToCancel;
    private boolean overlayShown;

    /**
     * The runnable reschedules itself unconditionally, so it keeps running until onTouchEvent
     * removes it on lift or cancel. While recording is still false it only waits.
     */
    private final Runnable levelUpdater = new Runnable() {
        @Override
        public void run() {
            if (recording && dialogManager != null) {
                if (!overlayShown) {
                    overlayShown = true;
                    dialogManager.showRecordingDialog();
                    dialogManager.recording();
                }
                if (!wantToCancel) {
                    int amplitude = Math.max(0, AudioRecorder.getRecorderAmplitude());
                    // This maps the amplitude onto 1..7. With a maximum of 32767, amplitude 16384
                    // gives 7*16384/32768+1 = 4, and 32767 gives 7. The -1 reported when nothing
                    // records is raised to 0, which gives level 1.
                    dialogManager.updateVoiceLevel(MAX_LEVEL * amplitude / (AudioRecorder.MAX_AUDIO_AMPLITUDE + 1) + 1);
                }
            }
            handler.postDelayed(this, LEVEL_INTERVAL_MILLIS);
        }
    };

    public AudioRecordButton(Context context) {
        super(context);
    }

    public AudioRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioRecorder getRecorder() {
        return recorder;
    }

    public void setmDialogManager(RecordingView dialogManager) {
        this.dialogManager = dialogManager;
    }

    public void setAudioFinishRecorderListener(AudioFinishRecorderListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                wantToCancel = false;
                overlayShown = false;
                // Removing first means a repeated down never leaves two polling loops running.
                handler.removeCallbacks(levelUpdater);
                handler.postDelayed(levelUpdater, LEVEL_INTERVAL_MILLIS);
                break;
            case MotionEvent.ACTION_MOVE:
                if (recording) {
                    // getY is measured from the button's top, so a finger more than 50 px above
                    // the button arms cancelling.
                    boolean cancel = event.getY() < -CANCEL_DISTANCE_PX;
                    // The overlay is switched only when the state flips, not on every move event.
                    if (cancel != wantToCancel && dialogManager != null) {
                        if (cancel) {
                            dialogManager.wantToCancel();
                        } else {
                            dialogManager.recording();
                        }
                    }
                    wantToCancel = cancel;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(levelUpdater);
                if (recording) {
                    // A system cancel of the gesture counts the same as sliding up.
                    finishRecording(event.getAction() == MotionEvent.ACTION_CANCEL || wantToCancel);
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    private void finishRecording(boolean cancel) {
        // Clearing the flag first means a later up without a new recorder start does nothing.
        recording = false;
        AudioRecorder.AudioRecordResult result = AudioRecorder.stopRecorder();
        // A clip shorter than a second is dropped; for example, 800 ms without cancelling shows
        // the too-short panel for one second, then the file is deleted and onCancelled runs.
        boolean tooShort = result != null && result.audioFileDuration < MIN_DURATION_MILLIS;
        if (dialogManager != null) {
            if (tooShort && !cancel) {
                dialogManager.tooShort();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialogManager.dimissDialog();
                    }
                }, MIN_DURATION_MILLIS);
            } else {
                dialogManager.dimissDialog();
            }
        }
        // A missing result, a cancel or a short clip all end in onCancelled, with any file
        // deleted. Otherwise the milliseconds become seconds, so 2500 becomes 2.5f.
        if (result == null || cancel || tooShort) {
            if (result != null) {
                new File(result.audioFilePath).delete();
            }
            if (listener != null) {
                listener.onCancelled();
            }
        } else if (listener != null) {
            listener.onFinished(result.audioFileDuration / 1000f, result.audioFilePath);
        }
    }
}
