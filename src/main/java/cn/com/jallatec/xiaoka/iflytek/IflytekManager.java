/*
 * Wraps the speech SDK's synthesizer, two recognizers, wake-up engine and text understander behind
 * one process-wide instance. init builds and configures the synthesizer, the file recognizer and
 * the wake-up engine. The grammar recognizer is created lazily on the first startAsr call.
 * Speaking and command recognition pause the app's audio through AppAudioManager and keep the
 * returned id in musicPauseId_tts or musicPauseId_asr; listeners and stop methods pass that id
 * back to resume playback. Both recognizers share iatListener, mIatResults and asrCallback, so
 * only the most recent caller of startAsr or recognizeAudio receives results.
 */
package cn.com.jallatec.xiaoka.iflytek;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import cn.com.jallatec.xiaoka.communicate.utils.AudioFileUtil;
import cn.com.jallatec.xiaoka.domain.OrderBean;
import cn.com.jallatec.xiaoka.music.service.AppAudioManager;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.SpeechResultParser;

import com.iflytek.cloud.GrammarListener;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.cloud.TextUnderstander;
import com.iflytek.cloud.TextUnderstanderListener;
import com.iflytek.cloud.VoiceWakeuper;
import com.iflytek.cloud.WakeuperListener;
import com.iflytek.cloud.WakeuperResult;
import com.iflytek.cloud.util.ResourceUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one SDK object per role and one callback per kind. Each start call stores its callback
 * over the previous one, so callers never get parallel sessions of the same kind.
 */
public class IflytekManager {

    /**
     * Created on the first getInstance call and never reset, so every caller shares the same SDK
     * objects and callbacks.
     */
    private static IflytekManager instance = null;
    /**
     * Stays null until init runs; both startWakeup overloads check it and return early while it is
     * null.
     */
    private Context context;

    private SpeechSynthesizer synthesizer;
    private SpeechRecognizer audioRecognizer;
    private SpeechRecognizer grammarRecognizer;
    private VoiceWakeuper wakeuper;

    /**
     * Read only in setupTtsParams, both as the voice_name parameter and to build the resource file
     * name tts/<voiceName>.jet. setupTtsParams is called only from init, so a value assigned after
     * init does not reach the synthesizer.
     */
    public static String voiceName = "xiaoyan";

    /**
     * Receives results from whichever recognizer was started last, because both recognizers report
     * through iatListener.
     */
    private AsrCallback asrCallback;
    /**
     * Cleared by ttsListener after one completion report, so each registered callback is told at
     * most once.
     */
    private TtsCallback ttsCallback;
    private WakeupCallback wakeupCallback;

    /**
     * 命令词语法构建监听器
     */
    private GrammarListener grammarListener = new GrammarListener() {
        @Override
        public void onBuildFinish(String id, SpeechError error) {
            // The ID is stored only when the build reports no error and a non-empty ID. startAsr
            // builds again only while grammarId is null or empty, so once an ID is stored, later
            // builds are skipped.
            if (error == null) {
                if (!TextUtils.isEmpty(id)) {
                    grammarId = id;
                    if (grammarRecognizer != null) {
                        grammarRecognizer.setParameter("cloud_grammar", id);
                    }
                }
            }
        }
    };
    private TextUnderstander textUnderstander;

    /**
     * This listener and the two below it only log the init outcome: code 0 is success, and any
     * other value is the SDK error code.
     */
    private InitListener ttsInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            if (code != 0) {
                LogUtils.info("[全局语音合成]初始化失败,错误码:" + code);
            } else {
                LogUtils.info("[全局语音合成]初始化成功");
            }
        }
    };

    private InitListener iatInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            if (code != 0) {
                LogUtils.info("[全局Iat]初始化失败,错误码:" + code);
            } else {
                LogUtils.info("[全局Iat]初始化成功");
            }
        }
    };

    private InitListener wakeupInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            if (code != 0) {
                LogUtils.info("[全局Ivm]初始化失败,错误码:" + code);
            } else {
                LogUtils.info("[全局Ivm]初始化成功");
            }
        }
    };

    /**
     * Shared by audioRecognizer and grammarRecognizer. It resolves state through the fields
     * asrCallback, mIatResults and musicPauseId_asr, whichever session started them.
     */
    private RecognizerListener iatListener = new RecognizerListener() {
        @Override
        public void onVolumeChanged(int i, byte[] bytes) {

        }

        @Override
        public void onBeginOfSpeech() {
            LogUtils.info("[全局iat]onBeginOfSpeech");
        }

        @Override
        public void onEndOfSpeech() {
            LogUtils.info("[全局iat]onEndOfSpeech");
        }


        @Override
        public void onError(SpeechError error) {
            LogUtils.debug("[全局iat]onError");
            // musicPauseId_asr holds the id from the latest startAsr, and it is handed back here
            // before the error is passed to the callback.
            LogUtils.error("mIatListener error=" + error + ", musicPauseId_asr=" + musicPauseId_asr);
            //恢复播放AB源
            AppAudioManager.getInstance().resumeAppAllAudio(musicPauseId_asr);
            if (asrCallback != null) {
                //听写错误
                asrCallback.onError(error.getErrorCode());
            }
            if (error != null) {
                LogUtils.error("[全局Iat]听写失败," + error.toString());
            }
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            LogUtils.debug("[全局iat]onResult");
            String text = parseResult(results);
            // Non-final results only add to mIatResults, so the callback fires once per session,
            // with the text of every segment joined.
            if (isLast) {
                LogUtils.error("mIatListener onResult isLast  musicPauseId_asr=" + musicPauseId_asr);
                //恢复暂停的音乐播放
                AppAudioManager.getInstance().resumeAppAllAudio(musicPauseId_asr);
                if (asrCallback != null) {
                    LogUtils.info("[全局Iat]听写最后的结果:" + text);
                    //听写最后的结果
                    asrCallback.onResult(text);
                }
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }

        // Stores each result's parsed text under its "sn" field and returns all stored texts
        // joined in arrival order. For example, results with sn 1 and text "打开" and then sn 2 and
        // text "空调" return "打开" and then "打开空调".
        private String parseResult(RecognizerResult results) {
            LogUtils.debug("[全局iat]parserText");
            String speechResult = SpeechResultParser.parseSpeechResult(results.getResultString());
            LogUtils.debug("text=" + speechResult);
            String sn = null;
            try {
                JSONObject resultJson = new JSONObject(results.getResultString());
                // optString yields an empty string when the "sn" key is absent. If parsing throws,
                // sn stays null and the text is stored under a null key, which LinkedHashMap
                // accepts.
                sn = resultJson.optString("sn");
            } catch (JSONException e) {
                LogUtils.logError("解析听写结果异常", e);
            }
            // A repeated sn replaces that segment's text but keeps its original position in the
            // joined result.
            mIatResults.put(sn, speechResult);
            StringBuffer resultBuffer = new StringBuffer();
            for (String key : mIatResults.keySet()) {
                resultBuffer.append(mIatResults.get(key));
            }
            return resultBuffer.toString();
        }
    };

    /**
     * Drives the TTS session lifecycle. Only onCompleted acts; the other callbacks just log or do
     * nothing.
     */
    private SynthesizerListener ttsListener = new SynthesizerListener() {
        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
            // 合成进度
            LogUtils.debug("onBufferProgress");
        }

        @Override
        public void onSpeakPaused() {
            LogUtils.debug("onSpeakPaused");
        }

        @Override
        public void onSpeakResumed() {
            LogUtils.debug("onSpeakResumed");
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
            // 播放进度
        }

        @Override
        public void onSpeakBegin() {
            LogUtils.debug("onSpeakBegin");
        }

        @Override
        public void onCompleted(SpeechError error) {
            LogUtils.debug("onCompleted error=" + error + ", musicPauseId_tts=" + musicPauseId_tts);
            //恢复AB源音频
            AppAudioManager.getInstance().resumeAppAllAudio(musicPauseId_tts);

            // A null error maps to status 1 and any error maps to status 4. The callback is
            // cleared in both cases, so a later completion with no new callback reports nothing.
            if (error == null) {
                if (ttsCallback != null) {
                    //1:正常播放结束
                    ttsCallback.onStatus(1);
                    ttsCallback = null;
                }
            } else if (error != null) {
                if (ttsCallback != null) {
                    //4:播放出错
                    ttsCallback.onStatus(4);
                    ttsCallback = null;
                }
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            LogUtils.info("onEvent");
        }
    };
    /**
     * A LinkedHashMap keeps segments in arrival order for parseResult. Both recognizeAudio and
     * startAsr clear it before a session starts.
     */
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();

    /**
     * The lock makes the null check and the creation atomic, so concurrent first calls still
     * produce a single instance.
     */
    public static IflytekManager getInstance() {
        synchronized (IflytekManager.class) {
            if (instance == null) {
                instance = new IflytekManager();
            }
        }
        return instance;
    }

    /**
     * Must run before the other methods, because the setup methods call setParameter on objects
     * created here. The objects are created first so that each setup call has a target.
     */
    public void init(Context context) {
        this.context = context;
        synthesizer = SpeechSynthesizer.createSynthesizer(context, ttsInitListener);
        audioRecognizer = SpeechRecognizer.createRecognizer(context, iatInitListener);
        wakeuper = VoiceWakeuper.createWakeuper(context, wakeupInitListener);

        setupTtsParams();
        setupIatParams();
        setupWakeupParams();
    }

    /**
     * Id returned by pauseAppAllAudio for the latest startTts; both stopTts and onCompleted pass
     * it to resumeAppAllAudio.
     */
    private int musicPauseId_tts;

    /**
     * 播放文字
     *
     * @param text
     * @param callback ttsCallback
     */
    public synchronized void startTts(String text, TtsCallback callback) {
        LogUtils.debug("[IflytekManager.startTts] before-musicPauseId_tts=" + musicPauseId_tts);

        // Only one TTS callback is held. A new call with a callback replaces the previous one
        // without sending it a status; a call without one keeps it, so a prompt cut short by other
        // speech (a chat robot reply) still reports when that speech ends.
        if (callback != null) {
            this.ttsCallback = callback;
        }

        // Audio is paused before speaking starts. If startSpeaking returns a nonzero code, the
        // pause is lifted at once, since otherwise only onCompleted or stopTts would lift it.
        if (synthesizer != null) {
            //暂停AB音源
            musicPauseId_tts = AppAudioManager.getInstance().pauseAppAllAudio(IflytekManager.class.getCanonicalName() + "_startTts");
            LogUtils.debug("pauseAppAllAudio musicPauseId_tts=" + musicPauseId_tts);
            //播放语句    mTtsListener回调
            int code = synthesizer.startSpeaking(text, ttsListener);
            if (code != 0) {
                LogUtils.info(("[全局语音合成]合成语音失败.错误码:" + code));
                //如果开始播放失败则直接恢复
                AppAudioManager.getInstance().resumeAppAllAudio(musicPauseId_tts);
            } else {
                LogUtils.info(("[全局语音合成]开启合成成功,正在说话"));
            }

        } else {
            LogUtils.error("IflytekManager.startTts mTts==null");
            // With no synthesizer, status 4 goes to the stored callback; this is either the one
            // just passed in or, when none was passed, a previous one.
            if (ttsCallback != null) {
                //4:播放出错
                ttsCallback.onStatus(4);
            }
        }
    }


    /**
     * 识别文件
     *
     * @param path
     * @param callback
     */
    public void recognizeAudio(String path, AsrCallback callback) {
        // Unlike startTts, a null callback here clears the stored one, so results of this session
        // go to no one.
        if (callback == null) {
            this.asrCallback = null;
        } else {
            this.asrCallback = callback;
        }

        // A busy recognizer makes the call do nothing beyond replacing the callback.
        if (audioRecognizer != null && !audioRecognizer.isListening()) {
            mIatResults.clear();
            audioRecognizer.setParameter("audio_source", "-1");
            //参数是识别结果的监听
            int code = audioRecognizer.startListening(iatListener);
            if (code != 0) {
                LogUtils.info("[全局录音转文字]开启,错误码:" + code);
            } else {
                LogUtils.info("[全局录音转文字]开启成功");
                // The whole file is read into memory. A null result cancels the started session,
                // so iatListener gets no final result for it.
                byte[] audioData = AudioFileUtil.toBytes(path);
                if (audioData != null) {
                    //录音设备，写数据源
                    audioRecognizer.writeAudio(audioData, 0, audioData.length);
                    //录音设备停止写入数据
                    audioRecognizer.stopListening();
                } else {
                    LogUtils.info("[全局录音转文字]转换失败");
                    audioRecognizer.cancel();
                }
            }
        }
    }


    /**
     * Exposes the file recognizer directly; calls made on it bypass asrCallback handling only if
     * the caller passes its own listener.
     */
    public SpeechRecognizer getAudioRecognizer() {
        return audioRecognizer;
    }


    /**
     * Written only by grammarListener, which runs after buildGrammar has returned.
     */
    private String grammarId;
    /**
     * Id from the latest startAsr pause; iatListener, stopAsr and the failed-start path all resume
     * with it.
     */
    private int musicPauseId_asr;

    /**
     * 启动语音识别
     *
     * @param grammar  String
     * @param callback AsrCallback
     */
    public synchronized void startAsr(String grammar, AsrCallback callback) {
        LogUtils.debug("[IflytekManager.startAsr] musicPauseId_asr=" + musicPauseId_asr);
        if (callback == null) {
            this.asrCallback = null;
        } else {
            this.asrCallback = callback;
        }

        // Created on first use with the context stored by init, and configured with UTF-8 text and
        // the cloud engine. setupIatParams does not touch this recognizer.
        if (grammarRecognizer == null) {
            grammarRecognizer = SpeechRecognizer.createRecognizer(context, iatInitListener);
            grammarRecognizer.setParameter("text_encoding", "utf-8");
            grammarRecognizer.setParameter("engine_type", "cloud");
        }

        // 在线语法构建返回语法ID
        if (grammarId == null || "".equals(grammarId)) {
            int ret = grammarRecognizer.buildGrammar("abnf", grammar, grammarListener);
            if (ret == 0) {
                LogUtils.info("[全局Iat]语法构建成功");
                //设置云端语法ID
                grammarRecognizer.setParameter("cloud_grammar", grammarId);
            } else {
                LogUtils.info("[全局Iat]语法构建失败,错误码：" + ret);
            }

        }

        // When the recognizer is already listening, nothing is paused and no new session starts,
        // but asrCallback has still been replaced above.
        if (grammarRecognizer != null && !grammarRecognizer.isListening()) {
            mIatResults.clear();
            //暂停正在播放音频
            musicPauseId_asr = AppAudioManager.getInstance().pauseAppAllAudio(IflytekManager.class.getCanonicalName() + "_startAsr");
            // 停止唤醒
            IflytekManager.getInstance().stopWakeup();
            int ret = grammarRecognizer.startListening(iatListener);
            if (ret == 0) {
                LogUtils.info("[全局Iat]开启命令词识别成功");
            } else {
                LogUtils.info("[全局Iat]开启命令词识别失败,错误码：" + ret);
                // Lifts the pause taken just above, because a session that never started will not
                // deliver onResult or onError to resume it.
                AppAudioManager.getInstance().resumeAppAllAudio(musicPauseId_asr);
            }
        }

    }


    /**
     * 启动唤醒
     */
    public void startWakeup(WakeupCallback callback, String tip) {
        LogUtils.info("[开启唤醒]" + tip);
        // Wake-up runs only when the boolean "speak_wake_up" in the "set_config" preferences is
        // true (false by default). When it is off, the callback passed here is not stored either.
        if (context == null || !SpHelper.getBoolean2(context, "set_config", "speak_wake_up", false)) {
            return;
        }
        if (callback == null) {
            this.wakeupCallback = null;
        } else {
            this.wakeupCallback = callback;
        }
        // An engine that is already listening is left alone. The adapter reads wakeupCallback
        // whenever an event arrives, so a callback stored here also reaches an ongoing session.
        if (wakeuper != null) {
            if (!wakeuper.isListening()) {
                wakeuper.startListening(new WakeupCallbackAdapter());
            }
        } else {
            LogUtils.info("[全局Ivm]唤醒对象为null");
        }
    }


    /**
     * Sets the listener for wake-up results without starting the wake-up.
     */
    public void setWakeupCallback(WakeupCallback callback) {
        // Takes effect on the running session too, since WakeupCallbackAdapter reads this field
        // per event.
        this.wakeupCallback = callback;
    }

    /**
     * 启动唤醒
     */
    public void startWakeup(String tip) {
        // Same gating as the overload above, but keeps the current wakeupCallback.
        LogUtils.info("[开启唤醒]" + tip);
        if (context == null || !SpHelper.getBoolean2(context, "set_config", "speak_wake_up", false)) {
            return;
        }
        if (wakeuper != null) {
            if (!wakeuper.isListening()) {
                wakeuper.startListening(new WakeupCallbackAdapter());
            }
        } else {
            LogUtils.info("[全局Ivm]唤醒对象为null");
        }
    }

    public boolean isSpeaking() {
        // Reports false before init, when no synthesizer exists.
        return synthesizer != null ? synthesizer.isSpeaking() : false;
    }

    public boolean isGrammarListening() {
        return grammarRecognizer != null && grammarRecognizer.isListening();
    }

    public boolean isAudioListening() {
        return audioRecognizer != null && audioRecognizer.isListening();
    }

    /**
     * True until init has created the synthesizer.
     */
    public boolean isTtsUnavailable() {
        return synthesizer == null;
    }

    public boolean isWakeupListening() {
        return wakeuper != null ? wakeuper.isListening() : false;
    }

    /**
     * 停止唤醒
     */
    public void stopWakeup() {
        LogUtils.info("[全局Ivm]停止唤醒");
        if (wakeuper != null) {
            // Safe to call repeatedly; it only asks the engine to stop listening.
            wakeuper.stopListening();
        }
    }

    /**
     * 停止播报语音
     */
    public void stopTts() {
        LogUtils.info("[全局Tts]停止播报 musicPauseId_tts=" + musicPauseId_tts);
        // Playback is resumed before speaking stops, using the id of the latest startTts even when
        // nothing is speaking.
        AppAudioManager.getInstance().resumeAppAllAudio(musicPauseId_tts);
        if (synthesizer != null) {
            synthesizer.stopSpeaking();
        }
    }

    /**
     * 停止语音识别
     */
    public void stopAsr() {
        LogUtils.info("[stopAsr] musicPauseId_asr=" + musicPauseId_asr);
        // Resumes with the latest startAsr id, then stops listening; any results still pending
        // arrive through iatListener.
        AppAudioManager.getInstance().resumeAppAllAudio(musicPauseId_asr);
        if (grammarRecognizer != null) {
            grammarRecognizer.stopListening();
        }

    }

    /**
     * 理解文本
     */
    public void understandText(String fromText, TextUnderstanderListener understanderListener) {
        // A new understander is created on every call and replaces the field, so
        // destroyTextUnderstander reaches only the most recent one.
        textUnderstander = TextUnderstander.createTextUnderstander(context, null);
        textUnderstander.understandText(fromText, understanderListener);
    }


    /**
     * 销毁文本理解器
     */

    public void destroyTextUnderstander() {
        if (textUnderstander != null) {
            textUnderstander.destroy();
        }

    }

    /**
     * Written into ivw_threshold as "0:" plus this value, giving "0:20".
     */
    private int wakeupThreshold = 20;
    private String thresholdLabel = "门限值：";
    /**
     * Passed as the keep_alive parameter; netMode below is passed as ivw_net_mode.
     */
    private String keepAlive = "1";
    private String netMode = "0";


    /**
     * 全局tts 设置参数
     */
    private void setupTtsParams() {
        //清空参数
        synthesizer.setParameter("params", null);
        //本地采用离线模式
        synthesizer.setParameter("engine_type", "local");
        //离线资源文件拼接
        synthesizer.setParameter("tts_res_path", getTtsResPath());
        //设置合成的音色
        synthesizer.setParameter("voice_name", voiceName);
        //合成语速
        synthesizer.setParameter("speed", "50");
        //合成音调
        synthesizer.setParameter("pitch", "50");
        //合成音量
        synthesizer.setParameter("volume", "50");
        //音频流类型设置
        synthesizer.setParameter("stream_type", "3");
        //请求音频焦点
        synthesizer.setParameter("request_audio_focus", "true");
        // 设置合成音频保存路径，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
        //输出音频格式
        synthesizer.setParameter("audio_format", "wav");
        //保存音频到本地
        synthesizer.setParameter("tts_audio_path", Environment.getExternalStorageDirectory() + "/msc/tts.wav");
    }


    /**
     * Applies only to audioRecognizer; grammarRecognizer gets its own parameters in startAsr.
     */
    private void setupIatParams() {
        //清空参数
        audioRecognizer.setParameter("params", null);
        // 设置听写引擎，云端用在线模式
        audioRecognizer.setParameter("engine_type", "cloud");
        // 设置返回结果格式
        audioRecognizer.setParameter("result_type", "json");

        //单独的默认设置是中文
        String lag = "mandarin";
        // lag is fixed at "mandarin", so the else branch always runs: language zh_cn with accent
        // mandarin.
        if ("en_us".equals(lag)) {
            // 设置语言
            audioRecognizer.setParameter("language", "en_us");
        } else {
            // 设置语言
            audioRecognizer.setParameter("language", "zh_cn");
            // 设置语言区域
            audioRecognizer.setParameter("accent", lag);
        }

        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        audioRecognizer.setParameter("vad_bos", "3000");

        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        audioRecognizer.setParameter("vad_eos", "3000");

        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        audioRecognizer.setParameter("asr_ptt", "0");
        // 设置音频保存路径，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
        audioRecognizer.setParameter("audio_format", "wav");
        // The path is built from the external storage directory and stays the same for every
        // session.
        audioRecognizer.setParameter("asr_audio_path", Environment.getExternalStorageDirectory() + "/msc/iat.wav");
    }

    /**
     * Only runs from init, so later changes to wakeupThreshold, keepAlive or netMode do not reach
     * the engine.
     */
    private void setupWakeupParams() {
        //清空参数
        wakeuper.setParameter("params", null);
        // 唤醒门限值，按照“id:门限”的格式传入
        wakeuper.setParameter("ivw_threshold", "0:" + wakeupThreshold);
        // 设置唤醒模式
        wakeuper.setParameter("sst", "wakeup");
        // 设置唤醒服务模式
        wakeuper.setParameter("keep_alive", keepAlive);
        //设置唤醒网络模式
        wakeuper.setParameter("ivw_net_mode", netMode);

        //唤醒资源路径
        wakeuper.setParameter("ivw_res_path", getWakeupResPath());
    }


    /**
     * Filled by WakeupCallbackAdapter, which forwards wake-up results and errors to the stored
     * callback.
     */
    public interface WakeupCallback {
        void onResult2(WakeuperResult result);

        void onError2(SpeechError error);
    }


    /**
     * Each registered callback gets one status through ttsListener, but startTts without a
     * synthesizer reports 4 without clearing it.
     */
    public interface TtsCallback {
        /**
         * @param status 1:正常播放结束; 4:播放出错
         */
        void onStatus(int status);
    }

    /**
     * onResult gets the joined text once per session. onError gets the SDK error code.
     */
    public interface AsrCallback {
        void onResult(String result);

        void onError(int errorCode);
    }

    /**
     * 命令词识别组合命令商语法创建
     *
     * @param data
     * @return String
     */

    public String buildAbnfGrammar(Map<OrderBean, Integer> data) {
        // Null or empty input returns an empty string. Otherwise the grammar has one alternative
        // per map key.
        StringBuilder grammarBuilder = new StringBuilder();
        if (data != null && data.size() > 0) {

            grammarBuilder.append("#ABNF 1.0 UTF-8;\n");
            grammarBuilder.append("language zh-CN;\n");
            grammarBuilder.append("mode voice;\n");
            grammarBuilder.append("root $main;\n");
            // For 3 entries this gives "$main = $place1 | $place2 | $place3;". $place1..$place3 are
            // then defined in the map's iteration order.
            grammarBuilder.append("$main = ");
            // Runs data.size() times. For keys named "开灯" and "关灯" the output is "$main = $place1
            // | $place2;" then "$place1 = 开灯;" and "$place2 = 关灯;".
            for (int n = 1; n <= data.size(); n++) {
                if (n > 1) {
                    grammarBuilder.append(" | ");
                }
                grammarBuilder.append("$place").append(n);
            }
            grammarBuilder.append(";\n");
            // 命令词编译,直接将他拼接成 $place+num = 命令词
            int i = 1;
            // Numbering follows the map's own iteration order, so a HashMap may give a different
            // order than the keys were inserted.
            for (OrderBean o : data.keySet()) {
                grammarBuilder.append("$place").append(i).append(" = ").append(o.name).append(";\n");
                i++;
            }
        }
        return grammarBuilder.toString();
    }


    //获取唤醒资源路径
    private String getWakeupResPath() {
        // Resolves an asset path that setupWakeupParams hands to ivw_res_path.
        return ResourceUtil.generateResourcePath(context, ResourceUtil.RESOURCE_TYPE.assets, "ivw/575120cb.jet");
    }

    private String getTtsResPath() {
        // Joins two asset paths with ";": the common resource, then the voice resource. With
        // voiceName "xiaoyan" the second part ends in tts/xiaoyan.jet.
        StringBuffer tempBuffer = new StringBuffer();
        tempBuffer.append(ResourceUtil.generateResourcePath(context, ResourceUtil.RESOURCE_TYPE.assets, "tts/common.jet"));
        tempBuffer.append(";");
        tempBuffer.append(ResourceUtil.generateResourcePath(context, ResourceUtil.RESOURCE_TYPE.assets, "tts/" + voiceName + ".jet"));
        return tempBuffer.toString();
    }

    /**
     * A new adapter is made per startListening, but it holds no state and always forwards to the
     * current wakeupCallback field. Events are dropped while that field is null.
     */
    private class WakeupCallbackAdapter implements WakeuperListener {

        @Override
        public void onVolumeChanged(int i) {
        }

        @Override
        public void onBeginOfSpeech() {
            LogUtils.info("[全局Ivm]开始唤醒监听");
        }

        @Override
        public void onResult(WakeuperResult wakeuperResult) {
            LogUtils.info("[全局Ivm]监听到关键词了");
            if (wakeupCallback != null) {
                wakeupCallback.onResult2(wakeuperResult);
            }
        }

        @Override
        public void onError(SpeechError speechError) {
            if (wakeupCallback != null) {
                wakeupCallback.onError2(speechError);
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    }

}
