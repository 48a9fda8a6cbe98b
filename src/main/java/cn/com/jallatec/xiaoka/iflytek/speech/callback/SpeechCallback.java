package cn.com.jallatec.xiaoka.iflytek.speech.callback;

/**
 * Callback for one recognition session: start, partial text, final text, or an error code.
 */
public interface SpeechCallback {

    void onBegin();

    void onPartialResult(String msg);

    void onResult(String msg);

    void onError(int errorCode);
}
