/*
 * Three parts cooperate: the recorder shared by every instance, a start listener that opens the
 * panel, and onTouchEvent, which times the press and ends the recording. Each constructed button
 * registers itself as the shared recorder's start listener, so the button created last receives
 * the start event. The length passed on is measured from finger down to finger up, not from when
 * the recorder actually began.
 */
package cn.com.jallatec.xiaoka.communicate.manager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import cn.com.jallatec.xiaoka.communicate.custom.RecordingCallbacks;
import cn.com.jallatec.xiaoka.communicate.custom.RecordingView;
import cn.com.jallatec.xiaoka.util.VoiceInputManager;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Hold-to-talk button of the assistant chat. The screen starts the shared recorder once the record
 * permission is granted and sets canRecord; releasing the button then stops it and hands the PCM
 * file and its length in seconds to the RecordFinishListener. The recording panel (setmDialogManager)
 * shows while recording, and a recording under a second is dropped as too short.
 */
public class PCMRecordButton extends Button {

    /**
     * Releases under MIN_SECONDS show the too-short hint and are not passed to the listener.
     */
    private static final float MIN_SECONDS = 1f;

    /**
     * This is static, so all buttons and screens share a single recorder instance.
     */
    public static VoiceInputManager recorder = new VoiceInputManager();

    /**
     * Set by the screen when recording has started for this press.
     */
    public boolean canRecord;

    private RecordingView dialogManager;
    private RecordFinishListener finishListener;
    private long pressTime;

    public PCMRecordButton(Context context) {
        super(context);
        init();
    }

    public PCMRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PCMRecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The button is held through a weak reference, so the static recorder's listener does not
        // keep the view and its context alive.
        recorder.setRecordListener(startListener(new WeakReference<PCMRecordButton>(this)));
    }

    private static RecordingCallbacks.RecordStartListener startListener(final WeakReference<PCMRecordButton> buttonRef) {
        return new RecordingCallbacks.RecordStartListener() {
            @Override
            public void onRecordStart() {
                // A button that has already been collected makes the start event a no-op.
                final PCMRecordButton button = buttonRef.get();
                if (button == null) {
                    return;
                }
                // post runs the panel change on the view's UI thread, whatever thread reports the
                // start.
                button.post(new Runnable() {
                    @Override
                    public void run() {
                        if (button.dialogManager != null) {
                            button.dialogManager.showRecordingDialog();
                            button.dialogManager.recording();
                        }
                    }
                });
            }
        };
    }

    public void setmDialogManager(RecordingView dialogManager) {
        this.dialogManager = dialogManager;
    }

    public void setAudioFinishRecorderListener(RecordFinishListener listener) {
        this.finishListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The press time is taken on every down, even before the screen has started
                // recording.
                pressTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The flag is cleared before stopping, so a second up or cancel for the same press
                // does not stop the recorder again.
                if (canRecord) {
                    canRecord = false;
                    File file = recorder.stopRecording();
                    // With a down at 10000 ms and an up at 10800 ms this gives 0.8 s; that is
                    // under the minimum, so the hint shows, the panel is dismissed and the
                    // listener is not called.
                    float seconds = (System.currentTimeMillis() - pressTime) / 1000f;
                    if (dialogManager != null) {
                        if (seconds < MIN_SECONDS) {
                            dialogManager.tooShort();
                        }
                        dialogManager.dimissDialog();
                    }
                    // The listener gets the file only when the press lasted long enough and the
                    // recorder returned a file.
                    if (seconds >= MIN_SECONDS && file != null && finishListener != null) {
                        finishListener.onRecordFinished(seconds, file.getAbsolutePath());
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Receives the press length in seconds and the absolute path of the recorded PCM file.
     */
    public interface RecordFinishListener {
        void onRecordFinished(float seconds, String filePath);
    }
}
