package cn.com.jallatec.xiaoka.communicate.manager;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Records 16-bit mono PCM from the microphone into a file in the app's cache, for the assistant's
 * hold-to-talk button. start() begins a recording (0 on success), stop() ends it, and getResult()
 * gives its length and file path, which the speech recognizer reads.
 */
public class VoiceRecorder {

    private int sampleRate = 16000;
    private AudioRecord audioRecord;
    private Thread recordThread;
    private volatile boolean recording;
    private File file;
    private long startTime;
    private long endTime;

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * Returns 0 when recording has started, -1 when the microphone or the file is unavailable.
     */
    public int start() {
        try {
            final int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), sampleRate / 5);
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                audioRecord = null;
                return -1;
            }
            file = File.createTempFile("voice", ".pcm", BaseApplication.getAppContext().getCacheDir());
            final FileOutputStream out = new FileOutputStream(file);
            audioRecord.startRecording();
            recording = true;
            startTime = System.currentTimeMillis();
            endTime = startTime;
            recordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[bufferSize];
                    try {
                        while (recording) {
                            int read = audioRecord.read(buffer, 0, buffer.length);
                            if (read > 0) {
                                out.write(buffer, 0, read);
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.logError("[VoiceRecorder]", e);
                    } finally {
                        try {
                            out.close();
                        } catch (Exception e) {
                            LogUtils.logException(e);
                        }
                    }
                }
            });
            recordThread.start();
            return 0;
        } catch (Exception e) {
            LogUtils.logError("[VoiceRecorder.start]", e);
            recording = false;
            return -1;
        }
    }

    public void stop() {
        if (!recording) {
            return;
        }
        recording = false;
        endTime = System.currentTimeMillis();
        try {
            if (recordThread != null) {
                recordThread.join(1000);
            }
        } catch (InterruptedException e) {
            // the file is closed by the record thread
        }
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (Exception e) {
                LogUtils.logException(e);
            }
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * The last recording, or null when none was made.
     */
    public RecordResult getResult() {
        if (file == null) {
            return null;
        }
        RecordResult result = new RecordResult();
        result.duration = endTime - startTime;
        result.data = file.getAbsolutePath();
        return result;
    }

    public static class RecordResult {
        /**
         * Length in milliseconds.
         */
        public long duration;
        /**
         * Path of the PCM file.
         */
        public String data;
    }
}
