/*
 * Records raw microphone audio to a PCM file on external storage and reports the file path and
 * elapsed time. startRecording launches a background thread that reads 16-bit mono samples at 8000
 * Hz and appends them to the file until the shared isRecording flag is cleared. stopRecording
 * clears that flag and fills the AudioData returned by getAudioData. The file holds headerless
 * PCM, and each new recording overwrites it.
 */
package cn.com.jallatec.xiaoka.communicate.manager;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class AudioMic {

    private long startTime;

    /**
     * Samples per second; at 16-bit mono this is 16000 bytes of PCM per second of audio.
     */
    private static int sampleRateInHz = 8000;
    private static int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO; //单声道
    private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private static int bufferSizeInBytes;  //缓冲区字节大小

    /**
     * Fixed name in the external storage root, so each recording replaces the previous one.
     */
    private String pcmName = "yika.pcm";
    private int audioSource = MediaRecorder.AudioSource.MIC;//音频输入源;
    /**
     * Volatile because stopRecording writes it on the caller's thread while the recording thread
     * polls it in its loop.
     */
    private volatile boolean isRecording = false;
    private File file;
    private AudioData audioData = new AudioData();

    /**
     * 开始录音
     */
    public void startRecording() {

        // Set before the thread starts so the loop is entered even if the thread is scheduled
        // late.
        isRecording = true;
        startTime = new Date().getTime();
        new Thread() {
            @Override
            public void run() {
                super.run();
                //设置pcm文件路径
                file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + pcmName);
                if (file.exists()) {
                    file.delete();
                }
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    throw new IllegalStateException("Failed to create " + file.toString());
                }
                FileOutputStream outputStream = null;
                AudioRecord audioRecord = null;
                try {
                    //用于输出原始音频流的文件输出流
                    outputStream = new FileOutputStream(file);

                    // Uses the smallest buffer the device accepts for these settings; reads are
                    // made in chunks of this size.
                    int bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
                    //根据录音参数构造一个AudioRecord实体对象
                    audioRecord = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
                    byte[] buffer = new byte[bufferSizeInBytes];  //创建一个数组
                    audioRecord.startRecording();
                    while (isRecording) {
                        int read = audioRecord.read(buffer, 0, bufferSizeInBytes);
                        // read returns a negative error code on failure, so only positive counts
                        // are written.
                        if (read > 0) {
                            outputStream.write(buffer, 0, read);
                        }
                    }
                    audioRecord.stop();
                    audioRecord.stop();
                    audioRecord.release();

                    outputStream.close();

                } catch (Throwable t) {
                    // Any failure, including missing permission or storage errors, only logs and
                    // ends the thread; the streams are still closed in finally.
                    Log.e("AudioRecord", "Recording Failed");
                } finally {
                    if (audioRecord != null) {
                        audioRecord.release();
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }.start();

    }

    /**
     * 停止录音
     */
    public void stopRecording() {
        isRecording = false;
        // Duration is the wall-clock time in milliseconds between the startRecording and
        // stopRecording calls, not the length of audio actually written.
        audioData.fileDuration = new Date().getTime() - startTime;
        // Falls back to an empty path when the worker thread has not yet created the file.
        audioData.filePath = file != null ? file.getAbsolutePath() : "";
    }

    public AudioData getAudioData() {
        return audioData;
    }

    /**
     * Plain result holder; it is filled only by stopRecording.
     */
    public class AudioData {

        public String filePath;
        public long fileDuration;

    }

}
