/*
 * Records microphone audio at 16 kHz, mono, 16-bit into a PCM file, plays that file back, encodes
 * it to MP3 with a native encoder, and sends a PCM file to the iFlytek cloud recognizer for
 * dictation. Calls run in order: create stores the context and configures the recognizer, initFile
 * picks a directory and creates the temp file, then startRecode and stopRecode fill it.
 * getMp3File, startPlay and getAudioData all reuse the same audioFile. The volatile flags carry
 * stop requests from the caller's thread to the background tasks. Partial recognition results
 * collect in mIatResults and reach the caller once, on the last result.
 */
package cn.com.jallatec.xiaoka.util;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.com.jallatec.xiaoka.communicate.custom.AudioManager;
import cn.com.jallatec.xiaoka.communicate.utils.FileUtils;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PcmUtilsEgg {
    private Context context;

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs this object; getMp3File's worker posts here so encodeSuccess runs on that thread.
     * The message object must be a list with the callback at index 0 and the MP3 file at index 1;
     * a cast failure is only logged.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                List<Object> objects = (List<Object>) msg.obj;
                IEncodeCallBack mIEncodeCallBack = (IEncodeCallBack) objects.get(0);
                File file = (File) objects.get(1);
                mIEncodeCallBack.encodeSuccess(file);
            } catch (Exception e) {
                LogUtils.logException(e);
            }
        }
    };
    /**
     * Set by initFile, either to a directory on external storage or to the app cache.
     */
    private File recordDir;
    private RecordTask recorder;
    private PlayTask player;
    /**
     * The single PCM file shared by recording, playback, MP3 encoding and getAudioData; it stays
     * null if initFile was not called or could not create it.
     */
    private File audioFile;
    /**
     * isRecording is set back to true when each recording is started, and stopRecode clears it to
     * end the read loop.
     */
    private volatile boolean isRecording = true, isPlaying = false;
    /**
     * The same format values go to AudioRecord, AudioTrack and the native encoder, so changing one
     * changes all three together.
     */
    private int frequence = 16000, channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO, audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Wall-clock milliseconds, set by RecordTask when recording starts and again after it stops.
     */
    private long startTime, endTime;
    private long audioLength;
    private SpeechRecognizer mIat;// 语音听写对象
    private IatCallBack mIatCallBack;
    /**
     * Keyed by each result's sn field; the linked map keeps arrival order, so joining its values
     * gives the text in order.
     */
    private HashMap<String, String> mIatResults = new LinkedHashMap<>();// 用HashMap存储听写结果

    public interface IatCallBack {
        void failure(int code);

        void result(String result);
    }

    /**
     * Must run before initFile, which falls back to this context's cache directory. The
     * InitListener ignores the init code, so an engine failure shows up only later, as a non-zero
     * startListening result or an onError.
     */
    public void create(Context context) {
        this.context = context;
        mIat = SpeechRecognizer.createRecognizer(context, new InitListener() {

            @Override
            public void onInit(int arg0) {
            }

        });

        // 清空参数
        mIat.setParameter("params", null);

        // 设置听写引擎
        mIat.setParameter("engine_type", "cloud");
        // 设置返回结果格式
        mIat.setParameter("result_type", "json");

        String lag = "mandarin";

        mIat.setParameter("language", "zh_cn");
        // 设置语言区域
        mIat.setParameter("accent", lag);

        mIat.setParameter("vad_bos", "3000");

        // 设置语音后端点
        mIat.setParameter("vad_eos", "1000");

        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat.setParameter("asr_ptt", "0");

        // 设置音频格式
        mIat.setParameter("audio_format", "pcm");
    }


    //判断是是否是sd卡，如果不是，则用cache文件夹
    public void initFile() {
        // External storage is used only when it is mounted; otherwise the app cache directory is
        // used, which needs create to have set context.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            recordDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/apcm/");
            recordDir.mkdirs();// 创建文件夹
        } else {
            recordDir = context.getCacheDir();
        }
        try {
            // createTempFile puts a random part between prefix and suffix, so each call makes a
            // new file that later calls work on; on failure the exception is printed and audioFile
            // keeps its previous value.
            audioFile = File.createTempFile("recording", ".pcm", recordDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //开始录音
    public void startRecode() {
        recorder = new RecordTask();
        // Set before execute so the new task does not see the false left by the previous
        // stopRecode and exit at once.
        isRecording = true;
        recorder.execute();
    }

    //停止录音
    public File stopRecode() {
        // Returns at once; the background loop sees the flag only after its current read, then
        // stops the recorder and closes the stream, so the file may still be growing when it is
        // returned.
        isRecording = false;
        return audioFile;
    }

    //获取MP3文件
    public void getMp3File(final IEncodeCallBack mIEncodeCallBack) {
        // Encoding runs on a plain thread and the result goes back through handler; on any
        // exception the error is only logged and the callback is never called.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    LogUtils.info("[文件压缩]开始");
                    NativesMethods nativesMethods = new NativesMethods();
                    nativesMethods.init(channelConfig, frequence, audioEncoding);
                    // Samples are read back in native order, undoing the byte swap RecordTask
                    // applied when writing.
                    short[] shorVuale = File2short(audioFile.getAbsolutePath());
                    LogUtils.info("[文件压缩]之前长度:"+shorVuale.length);
                    byte[] mp3 = nativesMethods.encode(shorVuale, shorVuale.length);
                    LogUtils.info("[文件压缩]之后长度:"+mp3.length);
                    // The MP3 takes the PCM file's name with its extension swapped and is written
                    // beside it.
                    String mp3FileName = audioFile.getName().replaceAll(".pcm", ".mp3");
                    File file = byte2File(mp3, audioFile.getParent(), mp3FileName);
                    List<Object> objects = new ArrayList<>();
                    objects.add(mIEncodeCallBack);
                    objects.add(file);
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = objects;
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    LogUtils.logError("压缩报错:", e);
                }
            }
        }.start();
    }

    /**
     * Reads the whole file as big-endian shorts and swaps each one, so a file written
     * little-endian yields the original samples: bytes 34 12 read as 0x3412 and become 0x1234.
     * Returns null if opening or reading fails, including a file with an odd byte count, where the
     * last readShort hits end of file.
     */
    public static short[] File2short(String DatFile) {
        short[] data = null;
        DataInputStream dis = null;
        try {
            File file = new File(DatFile);
            dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            List<Short> shortList = new ArrayList<>();
            while (dis.available() > 0) {
                shortList.add(dis.readShort());
            }
            data = new short[shortList.size()];
            for (int i = 0; i < shortList.size(); i++) {
                data[i] = Short.reverseBytes(shortList.get(i));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return data;
    }


    //byte转file
    public static File byte2File(byte[] buf, String filePath, String fileName) {
        File file = null;
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        try {
            File dir = new File(filePath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            file = new File(filePath + File.separator + fileName);
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(buf);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return file;
    }

    /**
     * The duration is endTime minus startTime in milliseconds. It is meaningful only after a
     * recording task has finished, because endTime is set after the loop ends.
     */
    public AudioData getAudioData() {
        AudioData ad = new AudioData();
        ad.filePath = audioFile.getAbsolutePath();
        ad.fileDuration = endTime - startTime;
        return ad;
    }

    /**
     * Each call starts a new PlayTask over audioFile; stopPlay ends it between chunks.
     */
    public void startPlay() {
        player = new PlayTask();
        player.execute();
    }

    public void stopPlay() {
        isPlaying = false;
    }

    /**
     * Background recorder: opens audioFile for writing, reads from the microphone until
     * isRecording turns false, and releases the AudioRecord in finally whether or not an error
     * occurred.
     */
    class RecordTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            DataOutputStream dos = null;
            AudioRecord audioRecord = null;
            try {
                dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(audioFile)));
                int bufferSize = AudioRecord.getMinBufferSize(frequence, channelConfig, audioEncoding);
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequence, channelConfig, audioEncoding, bufferSize);
                short[] buffer = new short[bufferSize];
                audioRecord.startRecording();
                startTime = new Date().getTime();
                int readCount = 0;
                while (isRecording) {
                    int bufferReadResult = audioRecord.read(buffer, 0, buffer.length);
                    for (int i = 0; i < bufferReadResult; i++) {
                        // DataOutputStream writes big-endian, so swapping first leaves each sample
                        // little-endian on disk, the layout File2short and PlayTask expect when
                        // they swap again.
                        dos.writeShort(Short.reverseBytes(buffer[i]));
                    }
                    // The counter is published once per read, but onProgressUpdate does nothing
                    // with it.
                    publishProgress(new Integer(readCount));
                    readCount++;
                }
                audioRecord.stop();
                // endTime is taken after stop, so the duration from getAudioData covers the whole
                // loop.
                endTime = new Date().getTime();
                Log.v("The DOS available:", "::" + audioFile.length());
                dos.close();
            } catch (Exception e) {
                LogUtils.logException(e);
            } finally {
                if (audioRecord != null) {
                    audioRecord.release();
                }
                if (dos != null) {
                    try {
                        dos.close();
                    } catch (IOException e1) {
                        LogUtils.logException(e1);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Background player: streams audioFile into an AudioTrack chunk by chunk until the file is
     * exhausted or stopPlay clears isPlaying.
     */
    class PlayTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Set here on the background thread, so a stopPlay call takes effect only after this
            // line has run.
            isPlaying = true;
            int bufferSize = AudioTrack.getMinBufferSize(frequence, channelConfig, audioEncoding);
            // A chunk holds a quarter of the minimum size, which is counted in bytes; for example,
            // a 1280-byte minimum gives 320 samples per write.
            short[] buffer = new short[bufferSize / 4];
            DataInputStream dis = null;
            AudioTrack audioTrack = null;
            try {
                dis = new DataInputStream(new BufferedInputStream(new FileInputStream(audioFile)));
                audioTrack = new AudioTrack(android.media.AudioManager.STREAM_MUSIC, frequence, channelConfig, audioEncoding, bufferSize, AudioTrack.MODE_STREAM);
                audioTrack.play();
                while (isPlaying && dis.available() > 0) {
                    int i = 0;
                    // The last chunk may be short; only the i samples actually filled are written.
                    while (dis.available() > 0 && i < buffer.length) {
                        buffer[i] = Short.reverseBytes(dis.readShort());
                        i++;
                    }
                    audioTrack.write(buffer, 0, i);
                }
                audioTrack.stop();
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (audioTrack != null) {
                    audioTrack.release();
                }
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Called on the handler's thread with the MP3 file that getMp3File wrote.
     */
    public interface IEncodeCallBack {
        void encodeSuccess(File mp3File);
    }


    /**
     * 开始听写
     *
     * @param path
     */
    public void startAudioToText(String path, IatCallBack mCallBack) {
        // Both branches just store mCallBack, so a null argument clears the previous callback.
        if (mCallBack == null) {
            this.mIatCallBack = null;
        } else {
            this.mIatCallBack = mCallBack;
        }
        // Nothing is sent if the recognizer is missing or still listening; the callback is
        // replaced even then, so a running session reports to the new one.
        if (null != mIat && !mIat.isListening()) {
            mIatResults.clear();
            // 音频由writeAudio写入
            mIat.setParameter("audio_source", "-1");
            int result = mIat.startListening(mIatListener);
            // The whole file is written in one call, and stopListening then marks the end of
            // input; a non-zero start code skips both, and no callback follows.
            if (result == 0) {
                byte[] voiceBytes = FileUtils.toByteArray(path);
                if (voiceBytes != null) {
                    mIat.writeAudio(voiceBytes, 0, voiceBytes.length);
                    mIat.stopListening();
                } else {
                    // With no bytes to send, the session that was just started is cancelled
                    // instead.
                    mIat.cancel();
                }
            }
        }
    }

    /**
     * 听写监听器。
     */
    private RecognizerListener mIatListener = new RecognizerListener() {

        @Override
        public void onBeginOfSpeech() {
            // 此回调表示：sdk内部录音机已经准备好了，用户可以开始语音输入
        }

        @Override
        public void onError(SpeechError error) {
            // Passes only the numeric error code on to the caller.
            if (mIatCallBack != null) {
                mIatCallBack.failure(error.getErrorCode());
            }
        }

        @Override
        public void onEndOfSpeech() {
            // 此回调表示：检测到了语音的尾端点，已经进入识别过程，不再接受语音输入
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            // Every partial result is parsed so its text is stored, but the caller hears only the
            // combined text, on the last result.
            String text = parserText(results);
            if (isLast && mIatCallBack != null) {
                LogUtils.info("[讯飞文字转语音]" + text);
                mIatCallBack.result(text);
            }
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }

        // Stores this result's text under its sn value, replacing any earlier text with the same
        // sn, then joins all stored texts in insertion order. If the JSON cannot be parsed, sn
        // stays null and the text is kept under the null key.
        private String parserText(RecognizerResult results) {
            String text = JsonParser.parseIatResult(results.getResultString());

            String sn = null;
            // 读取json结果中的sn字段
            try {
                JSONObject resultJson = new JSONObject(results.getResultString());
                sn = resultJson.optString("sn");
            } catch (JSONException e) {
            }
            mIatResults.put(sn, text);
            StringBuffer resultBuffer = new StringBuffer();
            for (String key : mIatResults.keySet()) {
                resultBuffer.append(mIatResults.get(key));
            }
            return resultBuffer.toString();
        }
    };


    /**
     * Listener supplied through setOnAudioStageListener.
     */
    public AudioManager.AudioStageListener mListener;

    public void setOnAudioStageListener(AudioManager.AudioStageListener listener) {
        mListener = listener;
    }

    /**
     * Plain holder returned by getAudioData: duration in milliseconds and absolute file path.
     */
    public class AudioData {
        public long fileDuration;
        public String filePath;
    }
}
