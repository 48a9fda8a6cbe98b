/*
 * Callback that receives one string and returns a boolean to its caller.
 */
package cn.com.jallatec.xiaoka.iflytek;

public interface IflytekOrderAppCallBack {
    boolean onCallBack(String parma);
}
