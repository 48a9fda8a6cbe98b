/*
 * Single-method callback that receives one string and returns nothing.
 */
package cn.com.jallatec.xiaoka.iflytek;

/**
 * 讯飞命令管理接口
 */
public interface IflytekOrderCallBack {
    void onCallBack(String params);
}
