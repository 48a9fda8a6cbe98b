/*
 * Records 16 kHz mono 16-bit microphone audio into a WAV file while other app audio and voice
 * wakeup are paused. Create pauses broadcast, app audio and wakeup, then opens a timestamped file
 * in the public Music folder and writes a 44-byte header with zero sizes. Start runs a thread that
 * reads PCM and appends it through saveWaveData, counting bytes in payloadSize. Stop ends the
 * loop, patches both size fields, closes the file and restores the paused services. The writer and
 * byte count are static, so every instance shares them, and the calls are meant to run in the
 * order Create, Start, then Stop or Close.
 */
package cn.com.jallatec.xiaoka.communicate.manager;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;

import cn.com.jallatec.xiaoka.communicate.custom.AudioManager;
import cn.com.jallatec.xiaoka.iflytek.BroadcastService;
import cn.com.jallatec.xiaoka.iflytek.IflytekManager;
import cn.com.jallatec.xiaoka.music.service.AppAudioManager;
import cn.com.jallatec.xiaoka.util.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioSourceMic {

    /**
     * 录音文件格式 日期
     */
    private static final DateFormat FILE_NAME_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    public AudioManager.AudioStageListener mListener;
    private static final AtomicBoolean IS_RECORDING = new AtomicBoolean(false);
    /**
     * Static and shared by all instances; it is set to null after each Stop.
     */
    private static RandomAccessFile randomAccessWriter = null;
    /**
     * Number of PCM bytes written after the 44-byte header; it is used to fill the header sizes in
     * Stop.
     */
    private static int payloadSize = 0;
    private static final String LOG_TAG = "AudioSourceMic";
    private long startTime;
    private long stoppingTime;
    /**
     * Stays empty when the WAV file could not be opened, so getAudioData then reports no path.
     */
    private String mRecordfile = "";
    /**
     * Id returned when app audio is paused; Stop passes it back to resume that same audio.
     */
    private int musicPauseId;

    /**
     * 是否存储一份录音文件
     */
    private boolean isRecordToWav = true;

    /**
     * 录音线程
     */
    private Thread mTaskThread = null;

    private boolean mPauseFlag;
    /**
     * Volatile so the recording thread sees Stop clear it.
     */
    private volatile boolean mThreadLoop;

    //	record
    private AudioRecord mRecord = null;
    /**
     * Sample rate used both by AudioRecord and by the WAV header written in Create.
     */
    private int frequence = 16000;
    private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * 回声消除
     */
    private AcousticEchoCanceler mAcousticEchoCanceler = null;
    /**
     * 噪音抑制
     */
    private NoiseSuppressor mNoiseSuppressor = null;
    /**
     * 自动增益控制
     */
    private AutomaticGainControl mAutomaticGainControl = null;

    /**
     * 创建
     */
    public int Create(int mSampleRatefeiqi) {
        // Silences competing audio and wakeup listening before recording; Stop undoes all three
        // steps in reverse.
        BroadcastService.cancel();
        musicPauseId = AppAudioManager.getInstance().pauseAppAllAudio(AudioSourceMic.class.getCanonicalName());
        IflytekManager.getInstance().stopWakeup();
        if (isRecordToWav) {
            try {
                Time t = new Time();
                t.setToNow();
                String filename = generateAudioFileName("M800-xunfei-", "wav");
                //存储路径,音频文件
                String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
                File dir = new File(folder);
                if (!dir.exists()) {
                    // mkdir creates only the last folder level; on failure the path is still used,
                    // and opening the file then throws FileNotFoundException, which is caught
                    // below.
                    boolean flag = dir.mkdir();
                    if (!flag) {
                        IS_RECORDING.set(false);
                    }
                }
                mRecordfile = folder + "/" + filename;
                File f = new File(mRecordfile);
                if (f.exists()) {
                    f.delete();
                }
                randomAccessWriter = new RandomAccessFile(mRecordfile, "rw");
                // Header for 1 channel, 16000 Hz and 16 bits, matching the capture settings.
                initWavHeader(randomAccessWriter, (short) 1, frequence, (short) 16);

                // Reset because the count is static and may hold the previous recording's total.
                payloadSize = 0;
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                mRecordfile = "";
            }
        }

        // Returns 1 whether or not the file was opened.
        return 1;
    }

    /**
     * 开始录音
     */
    public int Start() {
        startTime = System.currentTimeMillis();
        if (mListener != null) {
            // The listener is told it is prepared before the capture thread starts.
            mListener.wellPrepared();
        }
        Log.i(LOG_TAG, "start...");
        //启动线程
        mThreadLoop = true;
        mTaskThread = new taskThread();
        mTaskThread.start();
        return 0;
    }

    /**
     * 停止
     */
    public void Stop() {
        // Taken before the join, so the reported duration leaves out the time spent waiting for
        // the thread.
        stoppingTime = System.currentTimeMillis();
        if (mThreadLoop && (mTaskThread != null)) {
            mThreadLoop = false;
            try {
                // Waits up to 5 seconds for the thread to finish its last read and write before
                // the header is patched.
                mTaskThread.join(5000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            mThreadLoop = false;
            mTaskThread = null;

            if (mRecord != null) {
                mRecord.stop();
            }
        }

        //update wav header
        if (isRecordToWav && (randomAccessWriter != null)) {
            Log.i(LOG_TAG, "STOP RECODER. write playload size");
            try {
                // The RIFF size is the file size minus 8: with 32000 PCM bytes (one second at 16
                // kHz), 36 + 32000 = 32036; reverseBytes turns RandomAccessFile's big-endian write
                // into WAV's little-endian order.
                randomAccessWriter.seek(4); // Write size to RIFF header
                randomAccessWriter.writeInt(Integer.reverseBytes(36 + payloadSize));

                // Offset 40 is the data chunk size, which is just the PCM byte count.
                randomAccessWriter.seek(40); // Write size to Subchunk2Size field
                randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));

                randomAccessWriter.close();
            } catch (IOException e) {
                LogUtils.logException(e);
            }
        }
        // Cleared so later saveWaveData calls write nothing and a second Stop does not patch a
        // closed file.
        randomAccessWriter = null;
        IflytekManager.getInstance().startWakeup(this.getClass().getSimpleName());
        AppAudioManager.getInstance().resumeAppAllAudio(musicPauseId);
        BroadcastService.cancelled = false;
    }

    /**
     * 生成音频文件名称
     *
     * @param prefix
     * @param suffix
     * @return
     */
    public static String generateAudioFileName(String prefix, String suffix) {
        // For example, "M800-xunfei-" and "wav" give the prefix, fourteen timestamp digits, then
        // ".wav".
        String filename = prefix;
        filename = filename + FILE_NAME_FORMAT.format(new Date());

        return filename + "." + suffix;
    }

    /**
     * 录音线程
     *
     */
    private class taskThread extends Thread {
        public taskThread() {
        }

        public void run() {
            // Reads use the device's minimum buffer size for 16 kHz mono 16-bit audio.
            int bufferSize = AudioRecord.getMinBufferSize(frequence, channelConfig, audioEncoding);
            AudioRecord mRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequence, channelConfig, audioEncoding, bufferSize);//线程创建record
            byte[] buffer = new byte[bufferSize];
            mRecord.startRecording();//开始record
            while (mThreadLoop) {
                // May return a negative error code; saveWaveData ignores any count of zero or
                // less.
                int bufferReadResult = mRecord.read(buffer, 0, buffer.length);
                LogUtils.info("[录音]个数" + bufferReadResult);
                saveWaveData(buffer, bufferReadResult);
            }
            mRecord.stop();//停止record
            mRecord.release();
        }
    }

    public AudioData getAudioData() {
        AudioData audioData = new AudioData();
        // Milliseconds between Start and Stop; both values stay 0 until those calls run.
        audioData.fileDuration = (stoppingTime - startTime);
        audioData.filePath = mRecordfile;
        return audioData;
    }

    public class AudioData {
        public String filePath;
        public long fileDuration;
    }

    /**
     * 保存音频数据
     *
     * @param bsBuffer
     * @param len
     */
    private void saveWaveData(byte[] bsBuffer, int len) {
        // Writes only when WAV output is on and the read produced data.
        if (isRecordToWav && (len > 0)) {
            if (randomAccessWriter != null) {
                try {
                    randomAccessWriter.write(bsBuffer, 0, len);
                } catch (IOException e) {
                    LogUtils.logException(e);
                }
                payloadSize += len;
            }
        }
    }

    /**
     * 释放
     */
    public void Close() {
        // Stops recording and patches the file first, then releases the audio effect objects that
        // are set.
        Stop();
        if (mRecord != null) {
            mRecord.release();
            mRecord = null;
        }

        if (null != mAcousticEchoCanceler) {
            mAcousticEchoCanceler.setEnabled(false);
            mAcousticEchoCanceler.release();
            mAcousticEchoCanceler = null;
        }
        if (null != mNoiseSuppressor) {
            mNoiseSuppressor.setEnabled(false);
            mNoiseSuppressor.release();
            mNoiseSuppressor = null;
        }
        if (null != mAutomaticGainControl) {
            mAutomaticGainControl.setEnabled(false);
            mAutomaticGainControl.release();
            mAutomaticGainControl = null;
        }
    }

    /**
     * 初始化Wav文件的16进制格式的文件头
     *
     * @param randomAccessWriter
     * @param Channels
     * @param SamplesPerSec
     * @param BitsPerSample
     */
    static void initWavHeader(RandomAccessFile randomAccessWriter, short Channels, int SamplesPerSec, short BitsPerSample) {
        try {
            // Truncates the file so no bytes from an earlier file remain after the new header.
            randomAccessWriter.setLength(0); // Set file length to 0, to prevent unexpected behavior in case the file already existed
            // RIFF整个WAV文件
            randomAccessWriter.writeBytes("RIFF");
            // Placeholder at offset 4 that Stop overwrites with 36 + payloadSize.
            randomAccessWriter.writeInt(0); // Final file size not known yet, write 0

            // 波形格式标志
            randomAccessWriter.writeBytes("WAVE");
            // 波形格式标志, "fmt "最后一位空格
            randomAccessWriter.writeBytes("fmt ");
            //存储该子块的字节数.LPCM为16
            randomAccessWriter.writeInt(Integer.reverseBytes(16)); // Sub-chunk size, 16 for PCM
            //格式类别(PCM形式采样数据)
            randomAccessWriter.writeShort(Short.reverseBytes((short) 1)); // AudioFormat, 1 for PCM
            //通道数,单声道为1，双声道为2
            randomAccessWriter.writeShort(Short.reverseBytes((short) 1));//mono
            //采样频率
            randomAccessWriter.writeInt(Integer.reverseBytes(SamplesPerSec)); ///采样频率
            //音频数据传送速率,采样频率*通道数*采样位数/8
            randomAccessWriter.writeInt(Integer.reverseBytes(SamplesPerSec * BitsPerSample * Channels / 8)); // Byte rate, SampleRate*NumberOfChannels*BitsPerSample/8
            //确定系统一次要处理多少个这样字节的数据，等于通道数*采样位数/8
            randomAccessWriter.writeShort(Short.reverseBytes((short) (Channels * BitsPerSample / 8))); // Block align, NumberOfChannels*BitsPerSample/8
            //每个采样点的位数。
            randomAccessWriter.writeShort(Short.reverseBytes(BitsPerSample)); // Bits per sample
            //数据标记符“data”
            randomAccessWriter.writeBytes("data");
            //音频数据的位数
            randomAccessWriter.writeInt(0); // Data chunk size not known yet, write 0
        } catch (IOException e) {
            // On failure the header may be incomplete; the error is only logged.
            LogUtils.logException(e);
        }
    }

    public void pause() {
        mPauseFlag = true;
    }

    public void resume() {
        mPauseFlag = false;
    }

    public void setOnAudioStageListener(AudioManager.AudioStageListener listener) {
        mListener = listener;
    }

}
