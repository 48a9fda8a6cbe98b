/*
 * Sends a user's text to a remote chat-robot endpoint on a background thread and delivers the
 * parsed reply back through a Handler. sendSpeechToTulin stores the callback in a field, posts
 * form parameters with HttpUtil, converts the JSON with Parser, and passes the outcome to
 * sendSuccessResult or sendFailureResult, which wrap it in a Message. handleMessage then calls
 * success or failure on the stored callback. Because the callback lives in one field, a later call
 * replaces it, and any reply still pending goes to the newer callback.
 */
package cn.com.jallatec.xiaoka.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import cn.com.jallatec.xiaoka.domain.TulinResponse;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.HttpUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AiHttpImpl implements IAiHttp {
    /**
     * These what codes tell handleMessage which callback method to run; any other what value is
     * ignored.
     */
    private final int HTTP_SUCCESS = 1001;
    private final int HTTP_FAILURE = 1002;
    private HttpCallBack mHttpCallBack;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * callbacks run on that thread; constructing it on a thread without a Looper throws.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HTTP_SUCCESS:
                    if (mHttpCallBack != null) {
                        // msg.obj is null when Parser could not read the reply, so success can
                        // receive null.
                        mHttpCallBack.success(msg.obj);
                    }
                    break;
                case HTTP_FAILURE:
                    if (mHttpCallBack != null) {
                        mHttpCallBack.failure();
                    }
                    break;
            }

        }
    };

    @Override
    public void sendSpeechToTulin(final String info, HttpCallBack<TulinResponse> httpCallBack,
                                  final Activity mActivity) {
        // A null callback skips the request entirely, since nothing could receive the reply.
        if (httpCallBack != null) {
            mHttpCallBack = httpCallBack;
            new Thread() {
                @Override
                public void run() {
                    try {
                        Map<String, String> params = new HashMap<>();
                        params.put("key", TulinRobotApi.API_KEY);
                        params.put("info", info);
                        // userid is sent as the same fixed value on every request.
                        params.put("userid", "123");
                        String response = HttpUtil.post(TulinRobotApi.API_URL, params);
                        // A null response becomes an IOException so it takes the same failure path
                        // as a network error.
                        if (response == null) {
                            throw new IOException("no answer from " + TulinRobotApi.API_URL);
                        }
                        // When the activity is gone or finishing, no message is sent, so the
                        // callback is never called for this request.
                        if (mActivity != null && !mActivity.isFinishing()) {
                            sendSuccessResult(Parser.getInstance().fromJson(response, TulinResponse
                                    .class));
                        }
                    } catch (IOException e) {
                        LogUtils.logError("访问图灵异常", e);
                        if (mActivity != null && !mActivity.isFinishing()) {
                            sendFailureResult();
                        }
                    }
                }
            }.start();
        }
    }

    private void sendSuccessResult(Object result) {
        // Message.obtain reuses a pooled Message instead of allocating one.
        Message message = Message.obtain();
        message.what = HTTP_SUCCESS;
        message.obj = result;
        mHandler.sendMessage(message);
    }

    private void sendFailureResult() {
        Message message = Message.obtain();
        message.what = HTTP_FAILURE;
        mHandler.sendMessage(message);
    }
}
