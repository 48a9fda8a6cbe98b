/*
 * Declares two native methods, bound from a library that is loaded once when the class
 * initialises.
 */
package cn.com.jallatec.xiaoka.util;

/**
 * 压缩编码的 native 方法
 */
public class NativesMethods {
    static {
        System.loadLibrary("ecarxlamp");
    }

    public native void init(int channels, int sampleRate, int bitRate);

    public native byte[] encode(short[] byBuffer, int nLen);
}
