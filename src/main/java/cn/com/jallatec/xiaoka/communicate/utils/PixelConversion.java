package cn.com.jallatec.xiaoka.communicate.utils;

public class PixelConversion {

    /* 像素转换：将基于 fromPX 分辨率的 PX 值按比例换算到 currentPX 分辨率
     * */

    public static float conversion(float fromPX, float PX, float currentPX) {
        // For example, 96 at 1920 becomes 64 at 1280. A zero fromPX gives Infinity or NaN.
        return (PX / fromPX) * currentPX;
    }
}
