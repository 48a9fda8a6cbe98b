/*
 * Sends text to the chat robot; the parsed reply arrives through a callback.
 */
package cn.com.jallatec.xiaoka.api;

import android.app.Activity;

import cn.com.jallatec.xiaoka.domain.TulinResponse;

public interface IAiHttp {
    void sendSpeechToTulin(String info, HttpCallBack<TulinResponse> httpCallBack, final
    Activity mActivity);
}
