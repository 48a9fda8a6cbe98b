/*
 * Routes speech recognition results to registered command handlers. A singleton holds the current
 * Activity and SpeechCallback. Setting a callback or calling reset starts grammar-based
 * recognition through IflytekManager and records the start time. Each recognized phrase is
 * uploaded as audio and then compared with the local command names in VoiceCommandMap. A match is
 * dispatched by its business code to a reply handler or a text matcher; otherwise the text goes to
 * iFlytek semantic understanding, whose service picks the handler, with a fuzzy listener as the
 * last resort. Results arriving within 3000 ms of a start are dropped, and the per-utterance
 * fields are shared by all these steps and read again by the upload thread.
 */
package cn.com.jallatec.xiaoka.iflytek;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import cn.com.jallatec.xiaoka.callback.ActivityStack;
import cn.com.jallatec.xiaoka.domain.OrderBean;
import cn.com.jallatec.xiaoka.iflytek.bean.MaskMessage;
import cn.com.jallatec.xiaoka.iflytek.speech.callback.SpeechCallback;
import cn.com.jallatec.xiaoka.library.okhttp.FileTransfer;
import cn.com.jallatec.xiaoka.map.activity.NaviActivity;
import cn.com.jallatec.xiaoka.sign.JallatecSign;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.ServerRequests;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.TextUnderstanderListener;
import com.iflytek.cloud.UnderstanderResult;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoiceCommandManager {
    private static VoiceCommandManager instance = null;
    private final String logTag = "[语音指令]";
    private Activity activity;
    /**
     * Set each time recognition starts. Every result and error handler below ignores events that
     * arrive less than 3000 ms after this value.
     */
    private long lastStartTime; // 开始识别的时间戳
    private SpeechCallback callback;
    private final String messageService = "message";
    private final String mapService = "map";
    private final String musicService = "music";
    private final String operationKey = "operation";
    private final String routeValue = "ROUTE";
    /**
     * These five fields describe the current utterance. They are cleared in onResult, filled by
     * the upload and understanding steps, and sent together by uploadCommandInfo.
     */
    private String recognizedText; // 语音识别的文字
    private String sceneCode;
    private String uploadUrl;
    private String resultCode;
    private String serviceCode;

    private VoiceCommandManager() {
    }

    // 获取单例
    public static VoiceCommandManager getInstance() {
        // Creation happens under the class lock, so concurrent first calls still produce a single
        // instance.
        synchronized (VoiceCommandManager.class) {
            if (instance == null) {
                instance = new VoiceCommandManager();
            }
        }
        return instance;
    }

    /**
     * 设置activity
     *
     * @param act
     */
    public void setActivity(Activity act) {
        activity = act;
    }

    /**
     * 开始识别
     */
    private void startRecognition() {
        // Without an Activity nothing starts and lastStartTime keeps its old value, so the 3000 ms
        // window is not moved.
        if (null != activity) {
            //初始化
            IflytekManager.getInstance().init(this.activity);
            // startAsr()告知SDK开始听写
            IflytekManager.getInstance().startAsr(IflytekManager.getInstance().buildAbnfGrammar(VoiceCommandMap.commandCodes), new CommandRecognitionListener());
            //开始识别的时间戳
            lastStartTime = new Date().getTime();
        }
    }

    /**
     * 重置
     */
    public void reset() {
        // 将回调设置为空
        this.callback = null;
        // After a reset, results are still processed but reach no callback until setCallback is
        // called again.
        startRecognition();
    }

    /**
     * @param callback //设置识别监听
     */
    public void setCallback(SpeechCallback callback) {
        //设置监听
        this.callback = callback;
        // Every call starts a new recognition session and restarts the 3000 ms window, even when
        // the same callback is passed again.
        startRecognition();
    }

    /**
     * 释放内存
     */
    public void release() {
        // Only the callback, the dictation and the understander are torn down; activity and
        // lastStartTime are kept, so setCallback can start again later.
        if (null != callback) {
            callback = null;
        }

        //停止听写
        IflytekManager.getInstance().stopAsr();
        //销毁讯飞语义理解
        IflytekManager.getInstance().destroyTextUnderstander();

    }

    public SpeechCallback getCallback() {
        return callback;
    }

    private class CommandRecognitionListener implements IflytekManager.AsrCallback {
        @Override
        public void onResult(String words) {
            long time = new Date().getTime();
            // Example: a session started at 10000 ms gives a result at 12500 ms, 2500 ms later, so
            // the result is dropped silently. A result at 13000 ms is handled.
            if ((time - lastStartTime) >= 3000) {
                // A result that is exactly "。" or empty is reported as error 10001 instead. In any
                // other result every "。" is removed, so "打开导航。" becomes "打开导航".
                if (!("。".equals(words)) && !("".equals(words))) {
                    words = words.replaceAll("。", "");

                    LogUtils.info(logTag + "语音转文字成功:" + words);
                    // 语音转文字结果回传
                    if (null != callback) {
                        callback.onResult(words);
                    }

                    // Codes from the previous utterance are cleared before the new text is stored,
                    // so the upload for this phrase carries only what this phrase produces.
                    recognizedText = "";
                    sceneCode = "";
                    uploadUrl = "";
                    resultCode = "";
                    serviceCode = "";
                    recognizedText = words;
                    // 上传录音文件
                    uploadAudio();

                    //与本地命令词对比
                    boolean local = false;
                    // The loop has no break, so if several OrderBean keys share the same name each
                    // one is dispatched. The text passed to matchLocalOrder is always an empty
                    // string.
                    for (OrderBean key : VoiceCommandMap.commandCodes.keySet()) {
                        //如果匹配上了本地命令词执行回调
                        if ((null != key) &&
                                (null != words) &&
                                (words.equals(key.name))) {
                            //不再分发讯飞语义
                            local = true;
                            LogUtils.debug("key name = " + key.name);
                            //匹配上本地的词条
                            matchLocalOrder("", key);
                        }
                    }
                    //如果没有匹配上本地命令词，就去讯飞寻找
                    if (!local) {
                        LogUtils.info(logTag + "没有匹配上本地的词,去讯飞匹配");
                        //讯飞语义理解
                        IflytekManager.getInstance().understandText(words, new UnderstanderResultListener(words));
                    }
                } else {
                    if (null == callback) {
                        return;
                    }
                    if (null == callback) {
                        return;
                    }
                    LogUtils.info("[指令错误]翻译回来只有个句号");
                    // Reached only for the "。" or empty case; the callback is told 10001 and no
                    // upload or matching happens.
                    callback.onError(10001);


                }
            }
        }

        @Override
        public void onError(int i) {
            long time = new Date().getTime();
            if ((time - lastStartTime) >= 3000) {
                LogUtils.info("TAG错误码:" + i);
                //出错回调
                if (20001 == i) {
                    if (null != callback) {
                        callback.onError(20001);
                    }

                } else {
                    //出错回调
                    if (null != callback) {
                        LogUtils.info("[指令错误]helper failure code = " + i);
                        callback.onError(10001);
                    }
                }
            }
        }

        /**
         * 处理本地匹配命令
         *
         * @param words
         * @param key
         */
        private void matchLocalOrder(String words, OrderBean key) {
            //先判断是否是场景,场景判断是通过业务code码来的
            TextHandler localReply = IflytekOrderHandler.getInstance().replyCallbacks.get(VoiceCommandMap.commandCodes.get(key));
            TextMatcher localCommand;
            boolean excuted;
            if (null != localReply) {
                //执行场景
                localReply.handle(words);
                //分发完语音后的上传逻辑
                uploadCommandInfo();
                //分发完语音后的处理提示词
                MessageStore.getInstance().addMessage(new MaskMessage("已为您处理完成", MaskMessage.UserType.AI));
                LogUtils.info(logTag + "匹配上了本地的词,执行了对应的场景回调接口");
                //设置结束回调
                if (null != callback) {
                    // For business codes 7010 and 7012 the navigation screen is opened from the
                    // activity on top of ActivityStack before onBegin. This happens only while a
                    // callback is set.
                    if (null != VoiceCommandMap.commandCodes && (VoiceCommandMap.commandCodes.get(key).intValue() == 7010 || VoiceCommandMap.commandCodes.get(key).intValue() == 7012)) {
                        ActivityStack.getInstance().getCurrentActivity().startActivity(new Intent(ActivityStack.getInstance().getCurrentActivity(), NaviActivity.class));


                    }
                    callback.onBegin();
                }
            } else {
                //通过业务code码找到对应文词回调
                localCommand = IflytekOrderHandler.getInstance().commandCallbacks.get(VoiceCommandMap.commandCodes.get(key));
                if (null != localCommand) {
                    //执行全局拦截
                    excuted = localCommand.matches(words);
                    //分发完语音后的上传逻辑
                    uploadCommandInfo();
                    LogUtils.info(logTag + "匹配上了本地的词,执行了对应的全局回调接口");
                    if (excuted) {
                        if (null != callback) {
                            callback.onBegin();
                        }
                    }
                } else {
                    //如果没有找到对应词条回调,就走讯飞理解
                    LogUtils.info(logTag + "匹配上了本地的词,没有找到对应的回调接口,去讯飞匹配");
                    if (null != key) {
                        //讯飞语义理解
                        IflytekManager.getInstance().understandText(key.name, new UnderstanderResultListener(key.name));
                    }
                }
            }
        }

        /**
         * 处理讯飞匹配命令
         *
         * @param words
         * @param serviceInteger
         * @param jsonResult
         */
        private void dispatchScene(String words, int serviceInteger, String jsonResult) {
            // Handles the same reply-then-matcher lookup as matchLocalOrder, but keyed by the
            // understanding service code. Each handler receives the full JSON result rather than
            // plain text. recognized becomes true whenever a handler exists, even if the matcher
            // declines.
            boolean recognized = false;
            TextHandler sceneIflytekOrderCallBack = IflytekOrderHandler.getInstance().replyCallbacks.get(serviceInteger);
            LogUtils.debug("sceneIflytekOrderCallBack=" + sceneIflytekOrderCallBack);
            if (null != sceneIflytekOrderCallBack) {
                //执行场景
                sceneIflytekOrderCallBack.handle(jsonResult);
                //分发完语音后的上传逻辑
                uploadCommandInfo();
                //分发完语音后的处理提示词
                MessageStore.getInstance().addMessage(new MaskMessage("已为您处理完成", MaskMessage.UserType.AI));
                LogUtils.info(logTag + "讯飞匹配上了,执行了场景回调");
                //设置结束回调
                if (null != callback) {
                    callback.onBegin();
                }
                recognized = true;
            } else {
                //通过业务code码找到对应文词回调
                TextMatcher appIflytekOrderCallBack = IflytekOrderHandler.getInstance().commandCallbacks.get(serviceInteger);
                LogUtils.debug("appIflytekOrderCallBack=" + appIflytekOrderCallBack + ", serviceInteger=" + serviceInteger);
                boolean excuted;
                if (null != appIflytekOrderCallBack) {
                    //执行全局拦截
                    excuted = appIflytekOrderCallBack.matches(jsonResult);
                    //分发完语音后的上传逻辑
                    uploadCommandInfo();
                    //设置结束回调
                    if (excuted) {
                        if (null != callback) {
                            callback.onBegin();
                        }
                    }
                    LogUtils.info(logTag + "讯飞匹配上了,执行了全局回调");
                    recognized = true;
                }
            }
            // The fuzzy step is taken only when no handler of either kind is registered for
            // serviceInteger.
            if (!recognized) {
                LogUtils.info(logTag + "讯飞匹配上了,执行模糊回调");
                //注册了本地的模糊词条
                fallbackFuzzy(words);
            }
        }

        /**
         * 本地注册模糊唤醒
         *
         * @param words
         */
        private void fallbackFuzzy(String words) {
            LogUtils.info(logTag + "开始循环有没有模糊指令:" + words);
            //走注册的模糊指令
            if (null != IflytekOrderHandler.getInstance().currentListener) {
                // check returns whether the registered fuzzy listener consumed the words. The
                // instruction is uploaded in both cases, and onBegin follows only on success.
                boolean executed = IflytekOrderHandler.getInstance().currentListener.check(words);
                //分发完语音后的上传逻辑
                uploadCommandInfo();
                LogUtils.info(logTag + "模糊指令执行" + (executed ? "成功" : "失败"));
                if (executed && (null != callback)) {
                    callback.onBegin();
                }
            } else {
                // With no fuzzy listener, the words go back to the caller through onPartialResult
                // and nothing is uploaded.
                if (null != callback) {
                    callback.onPartialResult(words);
                }
            }
        }

        /**
         * 上传音频文件到指定地址
         */
        private void uploadAudio() {
            // Sends the recording at /msc/iat.wav under external storage as "iat.wav", tagged
            // "COMMAND". uploadUrl is filled only later, when the server reply arrives in
            // onSuccess.
            ServerRequests.uploadAudioOrderToServer("iat.wav",
                    new File(Environment.getExternalStorageDirectory() + "/msc/iat.wav"),
                    "COMMAND", new FileTransfer.UploadListener() {
                        @Override
                        public void onSuccess(String str) {
                            try {
                                LogUtils.info("[上传指令]访问接口成功,返回值:" + str);
                                // 解析返回值
                                Map<String, Object> resultMap = JallatecSign.decryptResponse(str);
                                if (null != resultMap) {
                                    JSONArray jBody = new JSONArray(resultMap.get("data").toString());
                                    JSONObject jObject = new JSONObject(jBody.get(0).toString());
                                    uploadUrl = jObject.getString("fileurl");
                                }
                            } catch (Exception e) {
                                LogUtils.logException(e);
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            LogUtils.logError("[上传指令]访问接口失败,错误:", e);
                        }

                        @Override
                        public void onProgress(long totalSize, long currSize, long netSpeed) {
                            if (100 == totalSize) {
                                LogUtils.debug("[上传指令]上传中,进度:" + totalSize + "%");
                            }
                        }
                    });
        }

        /**
         * 上传命令词
         */
        private void uploadCommandInfo() {
            // Each call starts a new thread that reads the device id, SDK level and app version
            // through activity. It sends them with the five per-utterance fields as they stand
            // when the thread runs. Any exception, including a missing activity, is only logged.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    String deviceId;
                    String sdkVersion;
                    String versionName;
                    try {
                        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                        PackageInfo pkInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                                0);
                        // Concatenating with "" turns a null device id into the text "null" rather
                        // than failing.
                        deviceId = "" + tm.getDeviceId();

                        // Build.VERSION.SDK is the platform API level as a string.
                        sdkVersion = Build.VERSION.SDK;
                        versionName = "" + pkInfo.versionName;
                        ServerRequests.uploadAudioInstruction(deviceId, recognizedText, sceneCode, uploadUrl, resultCode, serviceCode, "android", sdkVersion, versionName, "0");
                    } catch (Exception e) {
                        LogUtils.logError("[上传命令词]" + e.toString(), e);
                    }
                }
            }.start();
        }

        /**
         * 自定义的讯飞语义理解回调
         */
        private class UnderstanderResultListener implements TextUnderstanderListener {
            private String commandText;

            public UnderstanderResultListener(String commandText) {
                this.commandText = commandText;
            }

            @Override
            public void onResult(final UnderstanderResult result) {
                try {
                    long time = new Date().getTime();
                    if ((time - lastStartTime) >= 3000) {
                        String jsonResult = result.getResultString();
                        LogUtils.info(logTag + "讯飞开放语义返回json:" + jsonResult);
                        JSONObject jsonObject = new JSONObject(jsonResult);
                        //结果编号
                        int resultCode = (Integer) jsonObject.get("rc");
                        VoiceCommandManager.this.resultCode = "" + resultCode;  // 语义理解的结果码
                        // For rc 0 the service chooses the code: "message" gives 6004, "map" gives
                        // 7000 only when operation is "ROUTE", and "music" gives 8201. Other map
                        // operations do nothing. Any other service must be numeric.
                        if (resultCode == 0) {
                            final String service = (String) jsonObject.get("service");
                            //先走通用的服务
                            if (messageService.equals(service)) {
                                LogUtils.info(logTag + "讯飞匹配上了,编号:6004");
                                dispatchScene((String) jsonObject.get("text"), 6004, jsonObject.toString());
                            } else if (mapService.equals(service)) {
                                LogUtils.debug(logTag + "匹配讯飞通用场景-map");
                                if (routeValue.equals((String) jsonObject.get(operationKey))) {
                                    LogUtils.debug(logTag + "匹配讯飞通用场景-map-route");
                                    dispatchScene((String) jsonObject.get("text"), 7000, jsonObject.toString());
                                }
                            } else if (musicService.equals(service)) {
                                LogUtils.debug(logTag + "匹配讯飞通用场景-music");
                                dispatchScene((String) jsonObject.get("text"), 8201, jsonObject.toString());
                            } else {
                                // A non-numeric service throws NumberFormatException, which is
                                // caught below and reported as 10002. Only this numeric branch
                                // records serviceCode and sceneCode for the upload.
                                int serviceInteger = Integer.parseInt(service);
                                LogUtils.info(logTag + "讯飞匹配上了,编号:" + serviceInteger);
                                VoiceCommandManager.this.serviceCode = "" + serviceInteger;
                                VoiceCommandManager.this.sceneCode = "" + serviceInteger;
                                dispatchScene((String) jsonObject.get("text"), serviceInteger, jsonObject.toString());
                            }
                        } else if (resultCode == 4) {
                            LogUtils.info(logTag + "讯飞没有匹配上");
                            //走注册的模糊指令
                            fallbackFuzzy((String) jsonObject.get("text"));
                        } else {
                            LogUtils.info(logTag + "讯飞语义解析失败resultCode:" + resultCode);
                            MessageStore.getInstance().addMessage(new MaskMessage(BroadcastPhrases.randomPhrase(4098), MaskMessage.UserType.AI));
                        }
                    }
                } catch (Exception e) {
                    // Any failure while reading the JSON, including a missing "service" or "text",
                    // is reported to the callback as 10002.
                    LogUtils.logError("处理讯飞返回的编号的时候异常", e);
                    if (null != callback) {
                        callback.onError(10002);
                    }
                }
            }

            // 语义理解回调获取{@link SpeechError}.
            @Override
            public void onError(SpeechError error) {
                long time = new Date().getTime();
                // Errors inside the 3000 ms window are ignored. Later ones add a "busy, try again"
                // message to the store and never notify the callback.
                if ((time - lastStartTime) >= 3000) {
                    //出错回调
                    LogUtils.info(logTag + "讯飞error：" + error.toString());
                    MessageStore.getInstance().addMessage(new MaskMessage("小咖繁忙,请再试一次", MaskMessage.UserType.AI));
                }
            }
        }
    }
}
