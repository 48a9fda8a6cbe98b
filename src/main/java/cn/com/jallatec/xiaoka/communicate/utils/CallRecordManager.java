package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;
import android.media.MediaRecorder;

import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.SpHelper;

import com.m800.msme.api.M800Call;

import java.io.File;

/**
 * Records the audio of calls made through the messaging SDK, one call at a time, into the app's
 * files folder (call_record/&lt;call id&gt;.amr). Recording is on when the "call_record" entry of
 * the set_config preferences is set. The call screens report the call's start and end.
 */
public class CallRecordManager {

    private static final CallRecordManager instance = new CallRecordManager();

    private MediaRecorder recorder;
    private M800Call recordedCall;

    private CallRecordManager() {
    }

    public static CallRecordManager getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "call_record", false);
    }

    /**
     * True while a call's audio is being written.
     */
    public synchronized boolean isRecording() {
        return recorder != null;
    }

    /**
     * Makes call the one whose audio is recorded from now on.
     */
    public synchronized void recordCall(M800Call call) {
        if (call == null) {
            return;
        }
        if (recordedCall != call) {
            stop();
            recordedCall = call;
            start(call);
        }
    }

    public synchronized void onCallStarted(M800Call call) {
        recordCall(call);
    }

    /**
     * Ends the recording of call; discard true drops what was written.
     */
    public synchronized void onCallEnded(M800Call call, boolean discard) {
        if (call != null && call == recordedCall) {
            File file = stop();
            if (discard && file != null && file.exists() && !file.delete()) {
                LogUtils.error("[CallRecordManager] cannot delete " + file);
            }
        }
    }

    private File outputFile;

    private void start(M800Call call) {
        Context context = BaseApplication.getAppContext();
        File dir = new File(context.getFilesDir(), "call_record");
        if (!dir.exists() && !dir.mkdirs()) {
            return;
        }
        outputFile = new File(dir, call.getCallee() + ".amr");
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            LogUtils.logError("[CallRecordManager.start]", e);
            release();
        }
    }

    private File stop() {
        File file = outputFile;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception e) {
                LogUtils.logError("[CallRecordManager.stop]", e);
            }
        }
        release();
        recordedCall = null;
        outputFile = null;
        return file;
    }

    private void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
