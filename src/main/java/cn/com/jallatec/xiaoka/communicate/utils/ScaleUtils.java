/*
 * Returns flag scaled by pivot over original: original 200, pivot 100, flag 50 gives 25.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

/**
 *计算缩放比例
 */

public class ScaleUtils {

    /**
     * 依照某一边的缩放比率求另外一边的等比缩放值
     * @param flag 缩放后的值
     */
    public static float scaleProportionally(float original, float pivot, float flag) {
        return pivot / original * flag;
    }

}
