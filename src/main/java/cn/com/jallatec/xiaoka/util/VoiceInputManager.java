/*
 * Records microphone audio to a raw PCM file, can turn it into MP3, and sends audio files to the
 * iFlytek cloud recognizer for Mandarin text. The expected order is initRecognizer (which also
 * stores the context), then prepareFile (which creates recordFile), then startRecording, then
 * stopRecording to end the loop. compressRecording then waits for the recording task before
 * reading the file. Recording runs in an AsyncTask and compression on a plain thread, and the
 * compression result reaches the CompressCallback through resultHandler. recognizeFile feeds a
 * whole file to the recognizer, whose listener joins partial results in resultMap and reports the
 * text once the last part arrives.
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

import cn.com.jallatec.xiaoka.communicate.custom.RecordingCallbacks.RecordStartListener;
import cn.com.jallatec.xiaoka.communicate.utils.AudioFileUtil;

/**
 * 录音、压缩为mp3并进行讯飞语音识别
 */
public class VoiceInputManager {

    /**
     * Called on the recording thread just before capture starts, with no null check; if it is
     * unset, the exception is caught in doInBackground and nothing is recorded.
     */
    public RecordStartListener recordListener;

    public void setRecordListener(RecordStartListener listener){
        recordListener = listener;
    }

    /**
     * These values are passed both to AudioRecord and to the MP3 encoder's init, so both agree on
     * the layout of the PCM file; 16000 is the capture rate in samples per second.
     */
    private int sampleRate = 16000;
    private int channelConfig = 2;
    private int audioFormat = 2;


    private long startTime;
    private long endTime;

    private File recordFile;
    private RecordingTask recordTask;//录音线程
    private File recordDir;
    /**
     * Only a stop flag. stopRecording() clears it, and startRecording() sets it back to true before
     * the task starts.
     */
    private volatile boolean recording = true;
    private boolean cancelled = false;

    private Context context;
    /**
     * Partial recognition texts keyed by their "sn" field. The linked map keeps first-insertion
     * order, and recognizeFile clears it at the start of each call.
     */
    private HashMap<String , String> resultMap = new LinkedHashMap<>();
    private SpeechRecognizer recognizer;
    private SpeechResultCallback resultCallback;//录音识别回调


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
            //讯飞的回调的说
            String text = accumulate(results);
            // Every partial result is stored, but the callback fires only once, with the joined
            // text of all parts, when the recognizer marks the last part.
            if (isLast) {
                if (VoiceInputManager.this.resultCallback != null) {
                    LogUtils.info("[讯飞文字转语音]" + text);
                    resultCallback.onResult(text);
                }
            }
        }

        @Override
        public void onError(SpeechError speechError) {
            // Errors go to whichever callback the latest recognizeFile call set, as an error code
            // only.
            if (resultCallback != null) {
                resultCallback.onError(speechError.getErrorCode());
            }
        }

        //当有状态改变的时候
        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }

        //从讯飞结果获取文字
        private String accumulate(RecognizerResult results) {
            String sn = null;
            String text = SpeechResultParser.parseSpeechResult(results.getResultString());
            try {
                JSONObject resultJson = null;
                resultJson = new JSONObject(results.getResultString());
                sn = resultJson.optString("sn");//获取当前结果的序列
            } catch (JSONException e) {
            }
            // If the JSON cannot be parsed, sn stays null and all such results share the null key,
            // each one replacing the last. A repeated sn replaces its text but keeps its original
            // position.
            resultMap.put(sn, text);
            StringBuffer buffer = new StringBuffer();
            Set<String> keys = resultMap.keySet();
            // Example: sn "1" -> "hello " and then sn "2" -> "world" give "hello world" after the
            // second result.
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
        // The context is also used later by prepareFile's fallback directory and by the recording
        // task's preference read, so this must run before both.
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

        //语音听写的后标点
        recognizer.setParameter("asr_ptt", "0");

        recognizer.setParameter("audio_format", "pcm");
    }


    /**
     * 为录音做准备
     */
    public void prepareFile() {
        //判断sdcard是否存在
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {  // Environment.getExternalStorageState()获取外部存储状态。
            //创建文件的存放路径对象
            recordDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/apcm/");//.pcm 为音频原始数据格式,不能直接播放
            //如果不存在这样的路径，下面的创建文件就会直接不成功了
            recordDir.mkdirs();
        } else {
            // Used when external storage is not mounted; this line throws if initRecognizer has
            // not stored a context.
            recordDir = context.getCacheDir();//返回/data/data/packageNmae/cache/
        }

        try {
            // A new unique name on every call. On failure, recordFile is null.
            recordFile = File.createTempFile("recording", ".pcm", recordDir);    //创建临时文件进行写音频
        } catch (Exception e) {
            recordFile = null;
            e.printStackTrace();
        }
    }

    /*
    启动异步任务进行录音  ,进行录音操作的线程
     */
    public void startRecording() {
        // A fresh task is needed each time, since an AsyncTask instance can be executed only once.
        // The flag is set before execute so that the new loop does not see the false left by a
        // previous stop.
        recordTask = new RecordingTask();
        recording = true;
        recordTask.execute();
    }

    /**
     * 录音完成
     */
    public File stopRecording(){
        // This only signals the loop. The task may still be writing when this returns, so the
        // returned file is not complete until the task ends.
        recording = false;


        return recordFile;
    }

    /**
     * 录音压缩操作
     */
    public void compressRecording(CompressCallback callback) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    if (recordTask != null) {
                        // Blocks this worker thread until doInBackground returns, so endTime and
                        // the file contents are final before they are used.
                        recordTask.get();
                    }


                    // 5 * 60 * 1000 = 300000 ms. A 301-second recording skips encoding, and the
                    // callback gets the raw .pcm file instead of an MP3.
                    if (endTime - startTime > 5 * 60 * 1000) {
                        // 如果录音时间超过5分钟 , 则不进行录音压缩处理
                        List<Object> data = new ArrayList<Object>();
                        data.add(callback);
                        data.add(recordFile);
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = data;
                        resultHandler.sendMessage(msg);
                    } else {//进行压缩处理
                        LogUtils.info("[文件压缩]开始");

                        //录音的压缩类
                        NativesMethods lame = new NativesMethods();
                        // Configured with the same channel, rate and format values used for
                        // capture.
                        lame.init(channelConfig, sampleRate, audioFormat);

                        //读取pcm为short[]
                        short[] sets = readPcmSamples(recordFile.getAbsolutePath());
                        // If reading failed, sets is null and this line throws; the catch below
                        // logs it and the callback is never called.
                        LogUtils.info("[文件压缩]之前长度:" + sets.length);
                        byte[] mp3Bytes = lame.encode(sets, sets.length);
                        LogUtils.info("[文件压缩]之后长度:" + mp3Bytes.length);

                        //保存为mp3
                        String fileName = recordFile.getName().replaceAll(".pcm", ".mp3");
                        // replaceAll treats the pattern as a regex; a name like recording123.pcm
                        // becomes recording123.mp3, saved beside the PCM file.
                        File saveFile = saveBytes(mp3Bytes, recordFile.getParent(), fileName);

                        // Index 0 holds the callback and index 1 the file, and resultHandler reads
                        // them back in that order.
                        List<Object> data = new ArrayList<Object>();
                        data.add(callback);
                        data.add(saveFile);
                        Message msg = Message.obtain();
                        msg.what = 0;
                        msg.obj = data;
                        resultHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    LogUtils.logException(e);
                }
            }
        }.start();
    }


    /**
     * 异步操作类
     */
    class RecordingTask extends AsyncTask<Void, Integer, Void> {

        protected void onPreExecute() {
        }

        /**
         *  此处的参数是上面的 recordTask.execute();
         */
        protected Void doInBackground(Void... params) {
            LogUtils.info("[录音]doInBackground");
            DataOutputStream dos = null;
            AudioRecord record = null;
            // The file stream is opened before the AudioRecord, so a null recordFile fails before
            // the microphone is opened.
            try {
                // 写入录音的文件
                dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(recordFile)));

                // 采样缓冲区最小大小
                int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);

                record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig, audioFormat, bufferSize);

                short[] buffer = new short[bufferSize];

                //开始录音
                recordListener.onRecordStart();


                LogUtils.debug("sleep start");
                boolean speakWakeUp =  SpHelper.getBoolean2(context , "set_config" , "speak_wake_up" , false);
                if(speakWakeUp){
                    // 开启语音唤醒时先等待200毫秒再开始录音
                    Thread.sleep(200);
                }


                // 开始录音时间
                record.startRecording();
                // Taken after startRecording, so the optional 200 ms wait is not counted in the
                // duration.
                startTime = new Date().getTime();

                //录音读取数据
                int readCount = 0;
                // Checked once per read; after stopRecording the loop finishes its current read
                // and writes that block before leaving.
                while (recording) {
                    // 读取数据到buffer，返回读取的short个数
                    int bufferReadResult = record.read(buffer, 0, buffer.length);

                    // Each sample is byte-swapped and then written big-endian, so the file holds
                    // little-endian samples: 0x0102 is stored as bytes 02 01.
                    for (int i = 0; i < bufferReadResult; i++) {
                        // dos.writeShort()直接写入两个字节的数
                        dos.writeShort(Short.reverseBytes(buffer[i]));

                    }

                    // Progress is published once per block, but onProgressUpdate does nothing with
                    // it.
                    publishProgress(new Integer(readCount));
                    readCount++;
                }


                // endTime is set only after this, so compressRecording() waits for the task to
                // finish before the duration check.
                record.stop();
                record.release();

                // 录音结束时间
                endTime = new Date().getTime();

                // 可用数据字节数
                Log.v("The DOS available:", "::" + recordFile.length());
                dos.close();

            } catch (Exception e) {
                // Any failure, including a missing listener or file, ends recording here, and
                // endTime then keeps its old value for the duration check.
                LogUtils.info("[录音] e:"+e.toString());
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


    //进行压缩之后要进行的处理
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // Runs on the thread whose Looper was current when this object was created, since
                // the no-argument Handler binds to it. The list layout is set by
                // compressRecording.
                List<Object> data = (List<Object>) msg.obj;
                ((CompressCallback) data.get(0)).onCompressed((File) data.get(1));
            } catch (Exception e) {
                LogUtils.logException(e);
            }
        }
    };


    /**
     * Reverses the layout written by the recording task: each big-endian readShort is byte-swapped
     * back, so bytes 02 01 give 0x0102 again. Returns an empty array for an empty file.
     */
    public static short[] readPcmSamples(String filePath) {
        short[] set = null;
        DataInputStream dis = null;
        try {
            File file = new File(filePath);

            dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));

            List<Short> shortsList = new ArrayList<Short>();

            // available() is used as the end test. A file with an odd byte count makes the last
            // readShort throw, and the method then returns null.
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
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return set;
    }

    /**
     * Creates the directory if needed and writes all bytes to path/fileName, replacing any
     * existing file. The returned File is non-null once built, even if the write failed.
     */
    public static File saveBytes(byte[] bytes, String path, String fileName) {
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        File file = null;
        try {
            File dir = new File(path);
            if (!dir.exists()) {// 判断文件目录是否存在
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
     * 启动语音识别
     */
    public void recognizeFile(String voiceFilePath, SpeechResultCallback callback) {
        // Both branches just store the argument; the callback is replaced even when the method
        // returns early below.
        if (callback == null) {
            this.resultCallback = null;
        } else {
            this.resultCallback = callback;
        }


        // Returns without reporting anything if initRecognizer has not run or a recognition is
        // still in progress.
        if (recognizer == null || recognizer.isListening()) {
            return;
        }
        resultMap.clear();
        recognizer.setParameter("audio_source", "-1");

        // A return value of zero from startListening means the session started; otherwise nothing
        // is written.
        if (recognizer.startListening(recognizerListener) == 0) {
            byte[] buffer = AudioFileUtil.toBytes(voiceFilePath);

            if (buffer != null) {
                // The whole file is sent in one write, and stopListening then marks the end of
                // input so the final result can come back through the listener.
                recognizer.writeAudio(buffer, 0, buffer.length);
                recognizer.stopListening();
            } else {
                recognizer.cancel();
            }
        }
    }



    /*****************
     * 回调接口
     ************/
    /**
     * 语音识别回调
     */
    public interface SpeechResultCallback {
        /**
         * 语音识别回调
         */
        void onResult(String result);

        /**
         * 语音识别错误时的回调
         */
        void onError(int errorCode);
    }

    /**
     * 录音压缩回调
     */
    public interface CompressCallback {
        /**
         * 录音压缩回调
         *
         * @param mp3File 压缩后的文件
         */
        void onCompressed(File mp3File);
    }


}
