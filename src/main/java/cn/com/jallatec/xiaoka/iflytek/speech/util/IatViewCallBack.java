package cn.com.jallatec.xiaoka.iflytek.speech.util;

/**
 * Callbacks from a recognition view: recognised text, an error code, closing, and runTulin with
 * words.
 */
public interface IatViewCallBack {

    /**
     * 识别的结果
     */
    public void result(String result);

    /**
     * 失败的提示
     * @param code 错误码
     */
    public void failure(int code);

    /**
     * 关闭
     */
    public void close();


    /**
     * 对话
     */
    public void runTulin(String words);
}
