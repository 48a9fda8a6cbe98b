/*
 * Records microphone audio to a raw PCM file and converts it to MP3 on request. It also holds an
 * iFlytek cloud recognizer set up for Mandarin, whose listener joins partial results by their "sn"
 * value. Callers run initRecognizer first (it stores the context), then prepareFile to create
 * recordFile, then startRecording to launch the background read loop, and stopRecording to end it.
 * compressRecording reads the PCM file on its own thread without waiting for the recording task,
 * encodes it, and passes the MP3 to the callback through resultHandler. createRecordResult reports
 * the file path and the measured duration.
 */
package cn.com.jallatec.xiaoka.util;

import android.content.Context;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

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
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceRecorder {
    /**
     * These values are passed both to AudioRecord and to the encoder's init, so the PCM file and
     * the MP3 conversion use the same layout.
     */
    private int sampleRate = 16000;
    private int channelConfig = 2;
    private int audioFormat = 2;

    private long startTime;
    private long endTime;

    private File recordFile;
    private RecordTask recordTask;
    private File recordDir;
    /**
     * Stop flag for the read loop. startRecording() resets it to true.
     */
    private volatile boolean recording = true;
    private boolean cancelled = false;

    private Context context;
    /**
     * Keyed by each result's "sn". The linked map keeps first-insertion order, and a repeated key
     * replaces its text in place.
     */
    private HashMap<String, String> resultMap = new LinkedHashMap<String, String>();
    private SpeechRecognizer recognizer;
    private SpeechResultListener resultCallback;

    private RecognizerListener recognizerListener = new RecognizerListener() {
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
            String text = accumulate(results);
            // Only the final part triggers the callback, which carries the joined text of all
            // stored parts.
            if (isLast) {
                if (VoiceRecorder.this.resultCallback != null) {
                    LogUtils.info("[讯飞文字转语音]" + text);
                    resultCallback.onResult(text);
                }
            }
        }

        @Override
        public void onError(SpeechError speechError) {
            if (VoiceRecorder.this.resultCallback != null) {
                resultCallback.onError(speechError.getErrorCode());
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }

        private String accumulate(RecognizerResult results) {
            String text = SpeechResultParser.parseSpeechResult(results.getResultString());
            String sn = null;
            try {
                JSONObject resultJson = null;
                resultJson = new JSONObject(results.getResultString());
                sn = resultJson.optString("sn");
            } catch (JSONException e) {
            }
            // A failed parse leaves sn null, so such results share one entry. Example: sn "1" ->
            // "good " and then sn "2" -> "day" yield "good day".
            resultMap.put(sn, text);
            StringBuffer buffer = new StringBuffer();
            Set<String> keys = resultMap.keySet();
            for (String key : keys) {
                buffer.append(resultMap.get(key));
            }
            text = buffer.toString();

            return text;
        }
    };

    /**
     * 初始化
     */
    public void initRecognizer(Context ctx) {
        // Stored for prepareFile's cache-directory fallback, so this must be called first.
        this.context = ctx;
        recognizer = SpeechRecognizer.createRecognizer(ctx, new InitListener() {
            @Override
            public void onInit(int i) {
            }
        });
        recognizer.setParameter("params", null);
        recognizer.setParameter("engine_type", "cloud");
        recognizer.setParameter("result_type", "json");
        recognizer.setParameter("language", "zh_cn");
        recognizer.setParameter("accent", "mandarin");

        recognizer.setParameter("vad_bos", "3000");

        recognizer.setParameter("vad_eos", "1000");

        recognizer.setParameter("asr_ptt", "0");

        recognizer.setParameter("audio_format", "pcm");
    }


    /**
     * 为录音做准备
     */
    public void prepareFile() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            recordDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/apcm/");
            recordDir.mkdirs();
        } else {
            // Used when external storage is not mounted; this line throws if initRecognizer has
            // not stored a context.
            recordDir = context.getCacheDir();
        }

        try {
            // On failure, recordFile is null.
            recordFile = File.createTempFile("recording", ".pcm", recordDir);
        } catch (Exception e) {
            recordFile = null;
            e.printStackTrace();
        }
    }

    public void startRecording() {
        // An AsyncTask can run only once, so each recording needs a new task. The flag is reset
        // before execute so that a previous stop does not end the new loop at once.
        recordTask = new RecordTask();
        recording = true;
        recordTask.execute();
    }

    public File stopRecording() {
        // Returns at once. The task may still be flushing the file, and endTime is set only when
        // the task finishes.
        recording = false;

        return recordFile;
    }



    /**
     * 录音压缩操作
     */
    public void compressRecording(CompressedFileCallback callback) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // This thread does not wait for the recording task, so it encodes whatever
                    // recordFile holds at that moment.
                    LogUtils.info("[文件压缩]开始");

                    NativesMethods lame = new NativesMethods();
                    lame.init(channelConfig, sampleRate, audioFormat);
                    // A failed read returns null, and sets.length on the next line throws; the
                    // catch logs it and the callback is not called.
                    short[] sets = readPcmSamples(recordFile.getAbsolutePath());
                    LogUtils.info("[文件压缩]之前长度:" + sets.length);
                    byte[] mp3Bytes = lame.encode(sets, sets.length);
                    LogUtils.info("[文件压缩]之后长度:" + mp3Bytes.length);

                    //保存为mp3
                    String fileName = recordFile.getName().replaceAll(".pcm", ".mp3");
                    // The replaceAll pattern is a regex; recording123.pcm becomes recording123.mp3
                    // in the same directory.
                    File saveFile = saveBytes(mp3Bytes, recordFile.getParent(), fileName);

                    // Index 0 is the callback and index 1 the file, the order in which
                    // resultHandler reads them.
                    List<Object> data = new ArrayList<Object>();
                    data.add(callback);
                    data.add(saveFile);
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = data;
                    resultHandler.sendMessage(msg);
                } catch (Exception e) {
                    LogUtils.logError("压缩报错:" , e);
                }
            }
        }.start();

    }

    /**
     * 异步操作类
     *
     */
    class RecordTask extends AsyncTask<Void, Integer, Void> {

        protected void onPreExecute() {
        }

        protected Void doInBackground(Void... params) {
            DataOutputStream dos = null;
            AudioRecord record = null;
            // The file stream is opened first, so a null recordFile fails before the microphone is
            // opened.
            try {
                // 写入录音的文件
                dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(recordFile)));

                // 采样缓冲区最小大小
                int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

                record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);

                short[] buffer = new short[bufferSize];

                record.startRecording();
                // The start time is taken just after capture begins; createRecordResult subtracts
                // it from endTime.
                startTime = new Date().getTime();

                int readCount = 0;
                // Checked for each block; after stopRecording the current read completes and its
                // samples are written before the loop exits.
                while (recording) {
                    int bufferReadResult = record.read(buffer, 0, buffer.length);

                    for (int i = 0; i < bufferReadResult; i++) {
                        // Swapping the bytes and then writing big-endian stores each sample
                        // little-endian, so 0x0102 is stored as bytes 02 01.
                        dos.writeShort(Short.reverseBytes(buffer[i]));
                    }

                    publishProgress(new Integer(readCount));
                    readCount++;
                }

                record.stop();

                endTime = new Date().getTime();

                // 可用数据字节数
                Log.v("The DOS available:", "::" + recordFile.length());
                dos.close();

            } catch (Exception e) {
                // On failure endTime is not updated, so createRecordResult reports a duration from
                // older values.
                LogUtils.logException(e);
            } finally {
                if (record != null) {
                    record.release();
                }
                if (dos != null) {
                    try {
                        dos.close();
                    } catch (IOException e) {
                        LogUtils.logException(e);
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

    /**
     * The no-argument Handler binds to the Looper of the thread that creates this object, so
     * onCompressed runs on that thread.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                List<Object> data = (List<Object>) msg.obj;
                ((CompressedFileCallback) data.get(0)).onCompressed((File) data.get(1));
            } catch (Exception e) {
                LogUtils.logException(e);
            }
        }
    };

    /**
     * Undoes the recording layout: each big-endian readShort is swapped back, so bytes 02 01
     * become 0x0102 again. An odd trailing byte makes readShort throw, and null is returned.
     */
    public static short[] readPcmSamples(String filePath) {
        short[] set = null;
        DataInputStream dis = null;
        try {
            File file = new File(filePath);

            dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));

            List<Short> shortsList = new ArrayList<Short>();

            while (dis.available() > 0) {
                short setNum = dis.readShort();

                shortsList.add(setNum);
            }

            set = new short[shortsList.size()];

            for (int index = 0; index < shortsList.size(); index++) {
                set[index] = Short.reverseBytes(shortsList.get(index));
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
        return set;
    }

    /**
     * Creates missing directories and overwrites path/fileName; the File is returned even when the
     * write itself failed.
     */
    public static File saveBytes(byte[] bytes, String path, String fileName) {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        File file = null;
        try {
            File dir = new File(path);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            file = new File(path + File.separator + fileName);
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(bytes);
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
     * Requires prepareFile to have created recordFile. duration is in milliseconds: startTime 1000
     * and endTime 4500 give 3500. If this is called before the task ends, endTime still holds its
     * previous value.
     */
    public RecordResult createRecordResult() {
        RecordResult result = new RecordResult();
        result.path = recordFile.getAbsolutePath();
        result.duration = endTime - startTime;
        return result;
    }

    /**
     * An inner (non-static) class, so each instance is tied to a VoiceRecorder.
     */
    public class RecordResult {
        public long duration;
        public String path;
    }

    public interface SpeechResultListener {
        void onResult(String result);

        void onError(int errorCode);
    }

    public interface CompressedFileCallback {
        void onCompressed(File file);
    }
}
