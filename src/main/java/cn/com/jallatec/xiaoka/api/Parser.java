/*
 * Lazily created shared helper that converts between JSON and objects with a new Gson per call,
 * turning any exception into a logged null or empty string.
 */
package cn.com.jallatec.xiaoka.api;

import cn.com.jallatec.xiaoka.util.LogUtils;

import com.google.gson.Gson;

public class Parser<T> {

    private Parser() {
    }

    public static Parser getInstance() {
        synchronized (new Object()) {
            if (mParser == null) {
                mParser = new Parser();
            }
        }
        return mParser;
    }

    private static Parser mParser;

    /**
     * Malformed JSON yields null rather than an exception, so callers must check the result.
     */
    public T fromJson(String json, Class<T> classOfT) {
        T result;
        try {
            Gson gson = new Gson();
            result = gson.fromJson(json, classOfT);
        } catch (Exception e) {
            LogUtils.logException(e);
            result = null;
        }
        return result;
    }

    public String json(Object src) {
        String result;
        try {
            Gson gson = new Gson();
            result = gson.toJson(src);
        } catch (Exception e) {
            LogUtils.logException(e);
            result = "";
        }
        return result;
    }
}
