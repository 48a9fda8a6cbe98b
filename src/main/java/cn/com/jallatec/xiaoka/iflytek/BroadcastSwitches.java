/*
 * Stores an application Context passed to init and uses it to read the saved "voice" switch
 * through SpUtil. isBroadcast returns false until init has run or when nothing is stored.
 */
package cn.com.jallatec.xiaoka.iflytek;

import android.content.Context;

import cn.com.jallatec.xiaoka.util.SpUtil;

/**
 * @Description: 管理播报开关
 */
public class BroadcastSwitches {
    private static Context context;

    public static void init(Context mContext) {
        context = mContext;
    }

    /**
     * 获取播报开关
     */
    public static boolean isBroadcast() {
        if (context != null) {
            return SpUtil.readBoolean(context, "set_config", "voice", false);
        } else {
            return false;
        }
    }
}
