/*
 * Single-method callback that receives a string and answers with a boolean.
 */
package cn.com.jallatec.xiaoka.iflytek;

/**
 * 模糊查找命令回调
 *
 */
public interface IflytekOrderBlurredCallBack {
    boolean onCallBack(String what);
}
