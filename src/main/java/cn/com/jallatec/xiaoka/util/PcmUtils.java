/*
 * Records 16 kHz mono 16-bit PCM from the microphone into a temp file, plays that file back,
 * converts it to MP3 through NativesMethods, and sends a PCM file through the speech recognizer to
 * get text. The calls build on shared state: create stores the context and configures the
 * recognizer, initFile picks the target file, startRecode and stopRecode fill it and set startTime
 * and endTime, and getMp3File, getAudioData and startPlay then read that same audioFile. Recording
 * and playback run on AsyncTask workers and stop through the volatile isRecording and isPlaying
 * flags. Encoding results come back through the handler, and recognition results come back through
 * mIatListener.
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

public class PcmUtils {

    /**
     * Sample rate in Hz. The recorder, the player and the encoder all use it, together with
     * channelConfig and audioEncoding, so the file is written and read in the same format.
     */
    private int frequence = 16000;
    private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    private long audioLength;
    /**
     * Wall-clock milliseconds that RecordTask takes when capture starts and after it stops; their
     * difference is the recording length.
     */
    private long startTime;
    private long endTime;
    private Context context;
    /**
     * Volatile because a caller's thread clears it while the RecordTask worker polls it in its
     * read loop.
     */
    private volatile boolean isRecording = true;
    private volatile boolean isPlaying = false;
    private File audioFile;
    private File recordDir;
    private RecordTask recorder;
    private PlayTask player;
    private IatCallBack mIatCallBack;
    private SpeechRecognizer mIat;
    // 用HashMap存储听写结果
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
    public AudioManager.AudioStageListener mListener;
    /**
     * Created without an explicit Looper, so it is bound to the thread that constructs PcmUtils,
     * and encodeSuccess runs there instead of on the encoding thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // getMp3File sends a two-element list: index 0 is the callback and index 1 is the
                // resulting file.
                List list = (List) msg.obj;
                IEncodeCallBack mIEncodeCallBack = (IEncodeCallBack) list.get(0);
                File file = (File) list.get(1);
                mIEncodeCallBack.encodeSuccess(file);
            } catch (Exception e) {
                LogUtils.logException(e);
            }
        }
    };

    //语音转文字初始化
    public void create(Context context) {
        // Must run before initFile when external storage is unmounted, because that branch reads
        // context.
        this.context = context;
        mIat = SpeechRecognizer.createRecognizer(context, new InitListener() {
            @Override
            public void onInit(int i) {
            }
        });
        mIat.setParameter("params", null);
        // 设置听写引擎
        mIat.setParameter("engine_type", "cloud");
        // 设置返回结果格式
        mIat.setParameter("result_type", "json");
        // 设置语言
        mIat.setParameter("language", "zh_cn");
        String lag = "mandarin";
        // 设置语言区域
        mIat.setParameter("accent", lag);
        // 设置语音前端点:静音超时时间,即用户多长时间不说话则当做超时处理
        mIat.setParameter("vad_bos", "3000");
        // 设置语音后端点:后端点静音检测时间,即用户停止说话多长时间内即认为不再输入,
        // 自动停止录音
        mIat.setParameter("vad_eos", "1000");
        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mIat.setParameter("asr_ptt", "0");
        // 设置音频格式
        mIat.setParameter("audio_format", "pcm");
    }

    /**
     * Uses an apcm folder on external storage when it is mounted, otherwise the app cache
     * directory.
     */
    public void initFile() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            recordDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/apcm/");
            recordDir.mkdirs();
        } else {
            recordDir = context.getCacheDir();
        }
        try {
            // createTempFile gives each call a new unique name, so each recording gets a fresh
            // file; if creation fails, audioFile keeps its previous value.
            audioFile = File.createTempFile("recording", ".pcm", recordDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //开始录音
    public void startRecode() {
        // Needs initFile and setOnAudioStageListener first, since the task writes to audioFile and
        // calls mListener.wellPrepared.
        recorder = new RecordTask();
        recorder.execute();
    }

    //停止录音
    public File stopRecode() {
        // Returns at once; the worker sees the flag only after its current read, so the file may
        // still take a last buffer and endTime is set a little later.
        isRecording = false;
        return audioFile;
    }

    //将PCM数据编码成mp3格式，endTime-startTime>5分钟时直接返回PCM文件
    public void getMp3File(final IEncodeCallBack mIEncodeCallBack) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // 300000 ms is five minutes; a 6-minute recording (360000 ms) skips encoding
                    // and delivers the raw PCM file.
                    if (endTime - startTime > 300000L) {
                        ArrayList list = new ArrayList();
                        list.add(mIEncodeCallBack);
                        list.add(audioFile);
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = list;
                        handler.sendMessage(msg);
                    } else {
                        LogUtils.info("[文件压缩]开始");
                        NativesMethods nativesMethods = new NativesMethods();
                        // Passes the same channel, rate and encoding used for recording, so the
                        // encoder reads the samples in that layout.
                        nativesMethods.init(channelConfig, frequence, audioEncoding);
                        short[] data = File2short(audioFile.getAbsolutePath());
                        LogUtils.info("[文件压缩]之前长度:" + data.length);
                        byte[] buffer = nativesMethods.encode(data, data.length);
                        LogUtils.info("[文件压缩]之后长度:" + buffer.length);
                        // The MP3 is written beside the PCM file with the same base name, such as
                        // recording123.pcm to recording123.mp3.
                        String filename = audioFile.getName().replaceAll(".pcm", ".mp3");
                        File mp3File = byte2File(buffer, audioFile.getParent(), filename);
                        ArrayList list = new ArrayList();
                        list.add(mIEncodeCallBack);
                        list.add(mp3File);
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = list;
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    LogUtils.logException(e);
                }
            }
        }.start();
    }

    /**
     * Reads the file as 16-bit samples, returns an empty array for an empty file, and returns null
     * on any exception.
     */
    public static short[] File2short(String fileName) {
        DataInputStream dis = null;
        try {
            File file = new File(fileName);
            dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            List<Short> data = new ArrayList<Short>();
            // Reads two bytes per pass while bytes remain; a file with an odd byte count makes the
            // last readShort throw, so the whole call returns null.
            while (dis.available() > 0) {
                data.add(dis.readShort());
            }
            short[] shortData = new short[data.size()];
            for (int i = 0; i < data.size(); i++) {
                // DataInputStream reads big-endian, and the recorder stored little-endian samples,
                // so each value is byte-swapped back.
                shortData[i] = Short.reverseBytes(data.get(i));
            }
            return shortData;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * 把byte 转换成File
     */

    public static File byte2File(byte[] buf, String filePath, String fileName) {
        // Creates the parent directory when needed; on a write error it still returns the File
        // object, which may be missing or partly written.
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        File file = null;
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

    public AudioData getAudioData() {
        AudioData audioData = new AudioData();
        audioData.filePath = audioFile.getAbsolutePath();
        // Duration in milliseconds, valid only after a recording has finished.
        audioData.fileDuration = endTime - startTime;
        return audioData;
    }

    public class AudioData {
        public String filePath;
        public long fileDuration;
    }

    //开始播放
    public void startPlay() {
        // Plays audioFile from the beginning until the end of the file or until stopPlay is
        // called.
        player = new PlayTask();
        player.execute();
    }

    //停止播放
    public void stopPlay() {
        isPlaying = false;
    }

    //语音转文字
    public void startAudioToText(String filePath, IatCallBack iatCallBack) {
        if (iatCallBack == null) {
            mIatCallBack = null;
        } else {
            mIatCallBack = iatCallBack;
        }
        // Returns without any callback when create was never called or a recognition is already
        // running.
        if (mIat == null || mIat.isListening()) {
            return;
        }
        // Clearing here keeps fragments from an earlier recognition out of the joined text.
        mIatResults.clear();
        // 设置参数
        mIat.setParameter("audio_source",
                "-1");
        int code = mIat.startListening(mIatListener);
        // A nonzero start code ends the call with no callback.
        if (code == 0) {
            byte[] bytes = FileUtils.toByteArray(filePath);
            if (bytes != null) {
                mIat.writeAudio(bytes, 0, bytes.length);
                // stopListening marks the end of the input so the recognizer can return its final
                // result; when the file cannot be read, cancel drops the session.
                mIat.stopListening();
            } else {
                mIat.cancel();
            }
        }
    }

    /**
     * Handles recognizer events: partial results are collected, only the final one reaches
     * mIatCallBack, and errors pass on the SDK error code.
     */
    private RecognizerListener mIatListener = new RecognizerListener() {

        @Override
        public void onVolumeChanged(int i, byte[] bytes) {
        }

        @Override
        public void onBeginOfSpeech() {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            // Run for every result, including non-final ones, so each fragment is stored before
            // the last one arrives.
            String str = parserText(results);
            // 显示
            if (isLast && mIatCallBack != null) {
                LogUtils.info("[讯飞文字转语音]" + str);
                mIatCallBack.result(str);
            }
        }

        @Override
        public void onError(SpeechError error) {
            if (mIatCallBack != null) {
                mIatCallBack.failure(error.getErrorCode());
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }

        // Stores each fragment under its sn value, so a repeated sn replaces the earlier text,
        // then joins all fragments in insertion order, which the LinkedHashMap keeps.
        private String parserText(RecognizerResult results) {
            String text = JsonParser.parseIatResult(results.getResultString());
            String sn = null;
            // 读取json结果中的sn字段
            try {
                JSONObject resultJson = new JSONObject(results.getResultString());
                // If the JSON cannot be parsed, sn stays null and the text is stored under the
                // null key.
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

    public interface IatCallBack {
        void result(String value);

        void failure(int errorCode);
    }

    //录音类，用来向录音文件中写入PCM数据
    class RecordTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            // Set again here so a recording can start after an earlier stopRecode cleared the
            // flag.
            isRecording = true;
            LogUtils.info("[录音]doInBackground");
            DataOutputStream dos = null;
            AudioRecord ar = null;
            try {
                dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(audioFile)));
                //计算所需大小的缓冲区
                int bsize = AudioRecord.getMinBufferSize(frequence,
                        channelConfig, audioEncoding);
                ar = new AudioRecord(MediaRecorder.AudioSource.MIC, frequence,
                        channelConfig, audioEncoding, bsize);
                // The buffer has as many shorts as the minimum byte size, so one read can return
                // up to bsize samples.
                short[] buffer = new short[bsize];
                int readCount = 0;
                mListener.wellPrepared();
                LogUtils.debug("sleep start");
                // When the speak_wake_up setting is true, waits 200 ms between wellPrepared and
                // the start of capture.
                if (SpUtil.readBoolean(context, "set_config", "speak_wake_up", false)) {
                    Thread.sleep(200);
                }
                ar.startRecording();
                startTime = new Date().getTime();
                while (isRecording) {
                    int bufferReadResult = ar.read(buffer, 0, buffer.length);
                    for (int i = 0; i < bufferReadResult; i++) {
                        // writeShort writes big-endian, so swapping first stores each sample
                        // little-endian in the file.
                        dos.writeShort(Short.reverseBytes(buffer[i]));
                    }
                    // The progress count goes up once per read buffer; onProgressUpdate ignores
                    // it.
                    publishProgress(new Integer(readCount));
                    readCount++;
                }
                ar.stop();
                ar.release();
                // Taken after the loop, so the duration covers capture up to the moment the flag
                // was seen.
                endTime = new Date().getTime();
                Log.v("The DOS available:", "::" + audioFile.length());
                dos.close();
            } catch (Exception e) {
                LogUtils.info("[录音] e:" + e.toString());
                LogUtils.logException(e);
            } finally {
                if (ar != null) {
                    ar.release();
                }
                if (dos != null) {
                    try {
                        dos.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        @Override
        protected void onPostExecute(Void result) {
        }

    }

    //播放类，用来读取PCM文件并且播放
    class PlayTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Set inside the task, so a stopPlay call made before the worker starts does not stop
            // this playback.
            isPlaying = true;
            int bufSize = AudioTrack.getMinBufferSize(frequence,
                    channelConfig, audioEncoding);
            // As an example, a 1280-byte minimum gives a buffer of 320 shorts, which is 640 bytes
            // per write.
            short[] buffer = new short[bufSize / 4];
            try {
                DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(
                        audioFile)));
                AudioTrack at = new AudioTrack(android.media.AudioManager.STREAM_MUSIC, frequence,
                        channelConfig, audioEncoding, bufSize, AudioTrack.MODE_STREAM);
                at.play();
                while (isPlaying && dis.available() > 0) {
                    int i = 0;
                    // Fills one chunk, ending early at the end of the file, and writes only the i
                    // samples actually read.
                    while (dis.available() > 0 && i < buffer.length) {
                        // Reverses the little-endian byte order that RecordTask stored.
                        buffer[i] = Short.reverseBytes(dis.readShort());
                        i++;
                    }
                    at.write(buffer, 0, i);
                }
                at.stop();
                at.release();
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

        }
    }

    /**
     * Must be set before startRecode, because the record task calls wellPrepared on it just before
     * capture begins.
     */
    public void setOnAudioStageListener(AudioManager.AudioStageListener listener) {
        mListener = listener;
    }

    /**
     * Gets either the MP3 file or, for recordings longer than five minutes, the original PCM file,
     * on the handler's thread.
     */
    public interface IEncodeCallBack {
        void encodeSuccess(File file);
    }
}
