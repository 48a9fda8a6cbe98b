/*
 * Turns a spoken phrase into an app action. `startSpeak` starts iFlytek recognition, using a
 * grammar built from `IflytekOrder.orders`, and records the start time. Each recognized text is
 * cleaned, its recording is uploaded, and the text is matched exactly against local order names. A
 * match runs the scene or app callback registered for that order's integer code. With no match,
 * the text goes to iFlytek semantic understanding: the returned service is mapped to a code and
 * dispatched the same way, falling back to the blurred callback and then `runTulin`. Upload fields
 * are shared across these callbacks, `init` must precede `startSpeak`, and events arriving within
 * 3000 ms of the start are dropped.
 */
package cn.com.jallatec.xiaoka.iflytek;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import cn.com.jallatec.xiaoka.domain.OrderBean;
import cn.com.jallatec.xiaoka.iflytek.bean.MaskMessage;
import cn.com.jallatec.xiaoka.iflytek.speech.util.IatViewCallBack;
import cn.com.jallatec.xiaoka.interfaces.JallatecActivityManager;
import cn.com.jallatec.xiaoka.library.okhttp.FileDownUp;
import cn.com.jallatec.xiaoka.map.activity.NaviActivity;
import cn.com.jallatec.xiaoka.sign.JallatecSign;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.ServerReqActivities;

import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.TextUnderstanderListener;
import com.iflytek.cloud.UnderstanderResult;

import java.io.File;
import java.util.Date;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 小咖指令解析和定义
 */
public class OrderHelper {

    /**
     * 返回的数据不是语音
     */
    public static final int NOT_AUDIO = 10001;
    /**
     * 语音识别失败 网络超时
     */
    public static final int RECO_FAIL = 10002;
    /**
     * 未选择任何选项
     */
    public static final int NOT_SELECT = 10003;
    /**
     * 不能连接到网络
     */
    public static final int NOT_INTERNET = 20001;

    /**
     * 返回没有匹配到的结果
     */
    public static final int RESULT_NOT = 4;
    /**
     * 返回的正常的结果
     */
    public static final int RESULT_OK = 0;

    /**
     * 讯飞返回数据:结果码
     */
    public static final String RESULT_CODE = "rc";
    /**
     * 讯飞返回数据:语义返回编号
     */
    public static final String RESULT_SETVICE = "service";
    /**
     * 讯飞返回数据:文本数据
     */
    public static final String RESULT_TEXT = "text";

    /**
     * 场景回调的关键字
     */
    public static final String SCENE_INSTRUCTION = "scene_instruction";

    /**
     * Set by init. It initializes the speech manager and is read in the background upload thread
     * for telephony and package info. While it is null, startCoreSpeak does nothing.
     */
    private Activity mActivity;

    /**
     * Lazily created single instance handed out by getInstance.
     */
    private static OrderHelper mOrderManager = null;

    /**
     * Milliseconds at which recognition was started. Every recognition, failure, understanding and
     * error callback compares the current time with it and ignores events that arrive less than
     * 3000 ms later.
     */
    private long startAudioTime;

    // 以下为要上传到服务器的字段
    private String AUDIO_TEXT;
    /**
     * COMMAD, AUDIO_URL, STATE and PAGE are reset for each accepted utterance and filled along the
     * way. AUDIO_URL comes from the asynchronous file upload, STATE from the understanding rc, and
     * PAGE and COMMAD only for numeric services. The instruction upload sends whatever values they
     * hold when its thread runs.
     */
    private String COMMAD;
    private String AUDIO_URL;
    private String STATE;
    private String PAGE;

    private final String TAG = "[语音指令]";
    /**
     * View-side listener. It is null after startSpeak() without an argument or after destory, so
     * each notification is guarded by a null check.
     */
    private IatViewCallBack mIatViewCallBack;

    /**
     * Service names in the understanding JSON that are mapped to fixed codes: message to 6004, map
     * with operation ROUTE to 7000, music to 8201.
     */
    private final String IFLYEDK_MESSAGE = "message";
    private final String IFLYEDK_MAP = "map";
    private final String IFLYEDK_MUSIC = "music";
    private final String IFLYEDK_MAP_OPERATION = "operation";
    private final String IFLYEDK_MAP_OPERATION_ROUTE = "ROUTE";

    /**
     * Private so instances come only from getInstance.
     */
    private OrderHelper() {

    }

    public static OrderHelper getInstance() {
        // Locking on the class keeps racing callers from creating two instances.
        synchronized (OrderHelper.class) {
            if (mOrderManager == null) {
                mOrderManager = new OrderHelper();
            }
        }
        return mOrderManager;
    }

    /**
     * Must be called before startSpeak; until then startCoreSpeak skips recognition entirely.
     */
    public void init(Activity activity) {
        mActivity = activity;
    }

    private void startCoreSpeak() {
        if (mActivity != null) {
            // The grammar is rebuilt from IflytekOrder.orders on every start, so orders added
            // later take effect at the next start.
            IflytekManager.getInstans().init(mActivity);
            // 启动讯飞语音服务(创建起语音识别)
            IflytekManager.getInstans().startAsr(IflytekManager.getInstans().orderMapToABNF(IflytekOrder.orders)
                    , new mIatCallBack());
            // Recorded after startAsr returns. The 3000 ms gate in the callbacks is measured from
            // this point.
            startAudioTime = new Date().getTime();
        }
    }

    public void startSpeak() {
        // Clears any earlier listener so a previous view stops receiving results.
        mIatViewCallBack = null;
        startCoreSpeak();
    }

    public void startSpeak(IatViewCallBack iatViewCallBack) {
        // Replaces the listener that receives text, failures, close and runTulin for this session.
        mIatViewCallBack = iatViewCallBack;
        startCoreSpeak();
    }

    public void destory() {
        // The listener is cleared before stopping so late callbacks find it null, then both
        // recognition and understanding are stopped.
        mIatViewCallBack = null;
        IflytekManager.getInstans().stopAsr();
        IflytekManager.getInstans().stopTus();
    }

    public IatViewCallBack getIatViewCallBack() {
        return mIatViewCallBack;
    }

    /**
     * Non-static inner class, so it reads and writes the outer instance's shared upload fields and
     * start time.
     */
    private class mIatCallBack implements IflytekManager.IatCallBack {

        @Override
        public void result(String content) {
            // Example: a result at 2500 ms after the start is dropped with no upload and no
            // dispatch, while one at 3000 ms proceeds.
            if (new Date().getTime() - startAudioTime >= 3000) {
                // A lone full-width period or empty text counts as no speech and is reported as
                // NOT_AUDIO. No upload or matching happens.
                if ("。".equals(content) || "".equals(content)) {
                    // 可能是网络不佳 或 就是没说话
                    if (mIatViewCallBack != null && mIatViewCallBack != null) {
                        LogUtils.info("[指令错误]翻译回来只有个句号");
                        mIatViewCallBack.failure(NOT_AUDIO);
                    }
                    return;
                }

                // Removes every full-width period, e.g. "导航回家。" becomes "导航回家" before matching.
                String SpeakContent = content.replaceAll("。", "");
                LogUtils.info(TAG + "语音转文字成功:" + SpeakContent);
                // 语言识别返回文字
                if (mIatViewCallBack != null) {
                    mIatViewCallBack.result(SpeakContent);
                }

                // 这是要上传的指令对象
                AUDIO_TEXT = "";
                COMMAD = "";
                AUDIO_URL = "";
                STATE = "";
                PAGE = "";

                // The upload fields are cleared first, then the new text is stored so later
                // instruction uploads describe this utterance.
                AUDIO_TEXT = SpeakContent;
                //上传指令到服务器
                uploadAudioOrderToServer();

                // 为了不去麻烦讯飞 使用小咖的语法来处理
                // 包含关键字 关键字对应功能关键行为
                boolean isContain = false;
                // Only exact equality with key.name counts, with no partial matching. Each key
                // whose name equals the text runs its callback, so duplicate names would each
                // fire.
                for (OrderBean key : IflytekOrder.orders.keySet()) {
                    if (key != null && SpeakContent != null
                            && SpeakContent.equals(key.name)) {
                        runNativeCallBack("", key);
                        isContain = true;
                    }
                }
                if (!isContain) {
                    // 去讯飞自己的语义里面进行分析
                    // 如果去了讯飞 那么就得整段去讯飞中运行
                    LogUtils.info(TAG + "没有匹配上本地的词,去讯飞匹配");
                    // The whole cleaned text is sent to semantic understanding, and the listener
                    // keeps a copy of it.
                    IflytekManager.getInstans().startTus(SpeakContent,
                            new mCustemTextUnderstanderListener(SpeakContent));
                }
            }
        }

        /**
         * com.iflytek.speech.SpeechError 讯飞错误
         */
        @Override
        public void failure(int code) {
            if (new Date().getTime() - startAudioTime >= 3000) {
                LogUtils.info("TAG错误码:" + code);
                // NOT_INTERNET is passed through unchanged; every other recognizer code is
                // reported to the view as NOT_AUDIO.
                if (code == NOT_INTERNET) {
                    if (mIatViewCallBack != null) {
                        mIatViewCallBack.failure(NOT_INTERNET);
                    }
                } else {
                    if (mIatViewCallBack != null) {
                        LogUtils.info("[指令错误]helper failure code = " + code);
                        mIatViewCallBack.failure(NOT_AUDIO);
                    }
                }
            }
        }

        /**
         * 使用自己解析的语法运行程序回调
         *
         */
        private void runNativeCallBack(String content, OrderBean orderBean) {

            // orders maps an OrderBean to its integer code, and that code keys both callback maps.
            // A scene callback takes precedence, so an app callback for the same code is not run.
            IflytekOrderCallBack mIflytekOrderCallBack = IflytekOrderTreated.getInstance().mIflytekSceneCallBacks
                    .get(IflytekOrder.orders.get(orderBean));
            if (mIflytekOrderCallBack != null) {
                mIflytekOrderCallBack.onCallBack(content);
                // 如果有回调那么就要上传服务器
                uploadAudionstructionToServer();
                AudioMaskMessageManager.getInstant()
                        .addMaskMessage(new MaskMessage("已为您处理完成", MaskMessage.UserType.AI));

                LogUtils.info(TAG + "匹配上了本地的词,执行了对应的场景回调接口");

                // 如果执行了回调了 那么就要关闭识别窗口
                if (mIatViewCallBack != null) {
                    // Codes 7010 and 7012 also open NaviActivity from the currently showing
                    // activity. This happens only when a view listener exists, just before the
                    // window is closed.
                    if (IflytekOrder.orders != null
                            && (IflytekOrder.orders.get(orderBean) == 7010 || IflytekOrder.orders
                            .get(orderBean) == 7012)) {
                        Intent i = new Intent(JallatecActivityManager
                                .getInstance().getCurrentShowingActivity(), NaviActivity.class);
                        JallatecActivityManager.getInstance()
                                .getCurrentShowingActivity().startActivity(i);
                    }
                    mIatViewCallBack.close();
                }
            } else {
                // The app callback's boolean decides whether the window closes; unlike the scene
                // path, no completion message is shown.
                IflytekOrderAppCallBack iflytekOrderCallBack = IflytekOrderTreated.getInstance().mIflytekAppCallBacks
                        .get(IflytekOrder.orders.get(orderBean));
                if (iflytekOrderCallBack != null) {
                    boolean isClose = iflytekOrderCallBack.onCallBack(content);
                    // 如果有回调那么就要上传服务器
                    uploadAudionstructionToServer();
                    LogUtils.info(TAG + "匹配上了本地的词,执行了对应的全局回调接口");
                    if (isClose && mIatViewCallBack != null) {
                        mIatViewCallBack.close();
                    }
                } else {
                    // A matched phrase with no registered callback is handed to runTulin with the
                    // stored utterance text.
                    LogUtils.info(TAG + "匹配上了本地的词,没有找到对应的回调接口");
                    if (mIatViewCallBack != null) {
                        mIatViewCallBack.runTulin(AUDIO_TEXT);
                    }
                }
            }

        }

        /**
         * 执行讯飞的语义回调
         *
         * @param SpeakContent
         * @param serviceInteger
         * @param json
         */
        private void runIflytedkCallBack(String SpeakContent, int serviceInteger, String json) throws Exception {
            // Tracks whether a scene or app callback ran; if neither did, the blurred fallback
            // runs.
            boolean isRun = false;

            // Same precedence as the local path: scene callback first, then app callback, both
            // keyed by the service code. The full JSON is passed to the callback.
            IflytekOrderCallBack sceneIflytekOrderCallBack = IflytekOrderTreated.getInstance().mIflytekSceneCallBacks
                    .get(serviceInteger);
            LogUtils.debug("sceneIflytekOrderCallBack=" + sceneIflytekOrderCallBack);
            if (sceneIflytekOrderCallBack != null) {
                sceneIflytekOrderCallBack.onCallBack(json);
                uploadAudionstructionToServer();
                AudioMaskMessageManager.getInstant()
                        .addMaskMessage(new MaskMessage("已为您处理完成", MaskMessage.UserType.AI));
                LogUtils.info(TAG + "讯飞匹配上了,执行了场景回调");
                isRun = true;
                if (mIatViewCallBack != null) {
                    mIatViewCallBack.close();
                }
            } else {
                IflytekOrderAppCallBack appIflytekOrderCallBack = IflytekOrderTreated.getInstance().mIflytekAppCallBacks
                        .get(serviceInteger);
                LogUtils.debug("appIflytekOrderCallBack="+appIflytekOrderCallBack+", serviceInteger="+serviceInteger);
                if (appIflytekOrderCallBack != null) {
                    boolean isClose = appIflytekOrderCallBack.onCallBack(json);
                    // 如果有回调那么就要上传服务器
                    uploadAudionstructionToServer();
                    if (isClose && mIatViewCallBack != null) {
                        mIatViewCallBack.close();
                    }
                    LogUtils.info(TAG + "讯飞匹配上了,执行了全局回调");
                    isRun = true;
                }
            }

            // Example: service 7000 with no registered callback falls through to
            // runBlurredCallBack with the JSON text field.
            if (!isRun) {
                LogUtils.info(TAG + "讯飞匹配上了,执行模糊回调");
                runBlurredCallBack(SpeakContent);
            }

        }

        /**
         * 执行模糊回调:相当于没匹配上 那么打开开接口
         */
        private void runBlurredCallBack(String speakContent) throws JSONException {
            LogUtils.info(TAG + "开始循环有没有模糊指令:" + speakContent);
            // A single blurred handler. If it returns true the window closes, but the instruction
            // is uploaded either way. When no handler is set, the text goes to runTulin instead.
            if (IflytekOrderTreated.getInstance().mIflytekBlurredCallBacks != null) {
                boolean runSuccess = IflytekOrderTreated.getInstance().mIflytekBlurredCallBacks.onCallBack(speakContent);
                uploadAudionstructionToServer();
                LogUtils.info(TAG + "模糊指令执行" + (runSuccess ? "成功" : "失败"));
                if (runSuccess) {
                    if (mIatViewCallBack != null) {
                        mIatViewCallBack.close();
                    }
                }
            } else {
                if (mIatViewCallBack != null) {
                    mIatViewCallBack
                            .runTulin(speakContent);
                }
            }
        }

        /**
         * 语音指令上传
         */
        private void uploadAudioOrderToServer() {
            // 上传指令文件
            ServerReqActivities.uploadAudioOrderToServer(
                    "iat.wav",
                    new File(Environment.getExternalStorageDirectory()
                            + "/msc/iat.wav"), "COMMAND", new FileDownUp.UploadFileCallBack() {
                        @Override
                        public void success(String json) {
                            try {
                                LogUtils.info("[上传指令]访问接口成功,返回值:" + json);
                                Map<String, Object> mMap = JallatecSign.decryptResponse(json);
                                if (mMap != null) {
                                    JSONArray array = new JSONArray(mMap.get("data").toString());
                                    JSONObject object = new JSONObject(array.get(0).toString());
                                    AUDIO_URL = object.getString("fileurl");
                                }

                            } catch (Exception e) {
                                LogUtils.logException(e);
                            }
                        }

                        @Override
                        public void progress(long now, long sum, long total) {
                            // Logs only when the reported progress equals 100.
                            if (now == 100) {
                                LogUtils.debug("[上传指令]上传中,进度:" + now + "%");
                            }
                        }

                        @Override
                        public void failure(Exception e) {
                            LogUtils.logError("[上传指令]访问接口失败,错误:", e);
                        }

                    });
        }

        /**
         * 语音指令上传后者回调上传
         */
        private void uploadAudionstructionToServer() {
            // Runs on a new thread each time and reads the shared fields at the moment it
            // executes, not when the upload is requested.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        TelephonyManager telephonemanage = (TelephonyManager) mActivity
                                .getSystemService(Context.TELEPHONY_SERVICE);
                        PackageInfo pInfo = mActivity
                                .getPackageManager()
                                .getPackageInfo(mActivity.getPackageName(), 0);
                        // IMEI
                        String IMEI = telephonemanage.getDeviceId() + "";
                        // 系统版本
                        String version = Build.VERSION.SDK;
                        // app版本
                        String appVersion = pInfo.versionName + "";
                        // The platform is sent as the fixed value "android" and the last argument
                        // as the fixed value "0"; any failure is only logged.
                        ServerReqActivities.uploadAudioInstructionToServer(
                                IMEI, AUDIO_TEXT, COMMAD, AUDIO_URL, STATE,
                                PAGE, "android", version, appVersion, "0");
                    } catch (Exception e) {
                        LogUtils.logError("[上传命令词]" + e.toString(), e);
                    }
                }

            }.start();
        }

        /**
         * 自定义文字理解监听类
         */
        private class mCustemTextUnderstanderListener implements TextUnderstanderListener {

            private String content;

            public mCustemTextUnderstanderListener(String content) {
                this.content = content;
            }

            @Override
            public void onResult(UnderstanderResult understanderResult) {
                try {
                    // The whole body is inside try, so a missing key, a wrong type cast or an
                    // unparsable service reports RECO_FAIL to the view.
                    if (new Date().getTime() - startAudioTime >= 3000) {
                        // 互动指令以讯飞语义为准
                        String result = understanderResult.getResultString();
                        LogUtils.info(TAG + "讯飞开放语义返回json:" + result);

                        JSONObject resultJson = new JSONObject(result);

                        // 根据讯飞服务编号
                        int resultCode = (Integer) resultJson.get(RESULT_CODE);

                        STATE = resultCode + "";

                        // rc 0 dispatches by service, rc 4 goes to the blurred fallback, and any
                        // other rc shows the message for type 4098.
                        if (resultCode == RESULT_OK) {
                            String serviceStr = (String) resultJson
                                    .get(RESULT_SETVICE);

                            if (IFLYEDK_MESSAGE.equals(serviceStr)) {
                                LogUtils.info(TAG + "讯飞匹配上了,编号:" + 6004);
                                runIflytedkCallBack((String) resultJson.get(RESULT_TEXT), 6004, resultJson.toString());
                            } else if (IFLYEDK_MAP.equals(serviceStr)) {
                                LogUtils.debug(TAG + "匹配讯飞通用场景-map");
                                // A map result whose operation is not ROUTE is not dispatched at
                                // all, so the window stays open with no fallback.
                                if (IFLYEDK_MAP_OPERATION_ROUTE.equals((String) resultJson.get(IFLYEDK_MAP_OPERATION))) {
                                    LogUtils.debug(TAG + "匹配讯飞通用场景-map-route");
                                    runIflytedkCallBack((String) resultJson.get(RESULT_TEXT), 7000, resultJson.toString());
                                }
                            } else if (IFLYEDK_MUSIC.equals(serviceStr)) {
                                LogUtils.debug(TAG + "匹配讯飞通用场景-music");
                                runIflytedkCallBack((String) resultJson.get(RESULT_TEXT), 8201, resultJson.toString());
                            } else {
                                // Other services must be numeric, e.g. "7010" becomes 7010 and
                                // also fills PAGE and COMMAD. A non-numeric name throws and ends
                                // in RECO_FAIL.
                                int serviceInteger = Integer.parseInt(serviceStr);
                                LogUtils.info(TAG + "讯飞匹配上了,编号:" + serviceInteger);
                                PAGE = serviceInteger + "";
                                COMMAD = serviceInteger + "";
                                // 匹配上服务运行服务
                                runIflytedkCallBack((String) resultJson.get(RESULT_TEXT), serviceInteger, resultJson.toString());
                            }

                        } else if (resultCode == RESULT_NOT) {
                            LogUtils.info(TAG + "讯飞没有匹配上");
                            // 没有找到相应的语义进行对应的处理
                            runBlurredCallBack((String) resultJson.get(RESULT_TEXT));
                        } else {
                            LogUtils.info(TAG + "讯飞语义解析失败resultCode:" + resultCode);
                            AudioMaskMessageManager
                                    .getInstant()
                                    .addMaskMessage(
                                            new MaskMessage(IflytekBroadcast
                                                    .getVoiceStringFromType(4098), MaskMessage.UserType.AI));
                        }
                    }

                } catch (Exception e) {
                    LogUtils.logError("处理讯飞返回的编号的时候异常", e);
                    if (mIatViewCallBack != null) {
                        mIatViewCallBack.failure(RECO_FAIL);
                    }
                }
            }

            @Override
            public void onError(SpeechError speechError) {
                // After the 3000 ms gate this only shows a busy message; the view listener is not
                // told of the error.
                if (new Date().getTime() - startAudioTime >= 3000) {
                    LogUtils.info(TAG + "讯飞error：" + speechError.toString());
                    AudioMaskMessageManager.getInstant().addMaskMessage(
                            new MaskMessage("小咖繁忙,请再试一次",
                                    MaskMessage.UserType.AI));
                }
            }
        }

    }

}
