/*
 * Keeps a one-way switch in the jallatec_config preferences under playing_confirm_not_wifi:
 * shouldConfirmNotWifi returns true while the value is missing, empty or anything but "1", and
 * dismissNotWifiConfirm writes "1" so later checks return false.
 */
package cn.com.jallatec.xiaoka.util;

import android.content.Context;

import cn.com.jallatec.xiaoka.callback.AppConfig;

/**
 * 播放确认设置
 */
public class PlayConfirmConfig {
    public static boolean shouldConfirmNotWifi() {
        Context context = AppConfig.getInstance().getContext();
        String isNotWifiing =  SpHelper.getString2(context,"jallatec_config","playing_confirm_not_wifi");
        if (StringUtil.isNotEmpty(isNotWifiing)) {
            return !"1".equals(isNotWifiing);
        }
        return true;
    }

    public static void dismissNotWifiConfirm() {
        Context context = AppConfig.getInstance().getContext();
        SpHelper.putString(context,"jallatec_config","playing_confirm_not_wifi","1");
    }
}
