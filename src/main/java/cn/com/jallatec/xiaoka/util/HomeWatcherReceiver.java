/*
 * Listens for the close-system-dialogs broadcast and reads its "reason" extra. On a short Home
 * press, it records in the "home_press" preferences whether the top activity of ActivityStack is a
 * NaviActivity. The recent-apps, lock and assist reasons are only logged.
 */
package cn.com.jallatec.xiaoka.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.com.jallatec.xiaoka.callback.ActivityStack;
import cn.com.jallatec.xiaoka.map.activity.NaviActivity;

/**
 * 定义 Home 键的监听
 */
public class HomeWatcherReceiver extends BroadcastReceiver {
    /**
     * Each value is compared against the reason extra, and reasons not matching any of them are
     * ignored.
     */
    private String reasonKey = "reason";
    private String recentAppsKey = "recentapps";
    private String homeKey = "homekey";
    private String lockKey = "lock";
    private String assistKey = "assist";
    private HomeWatcherReceiver instance = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtils.info("HomeWatcherReceiver:onReceive: action: " + action);

        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
            String reason = intent.getStringExtra(reasonKey);
            LogUtils.info("HomeWatcherReceiver:reason: " + reason);
            if (homeKey.equals(reason)) {
                LogUtils.info("HomeWatcherReceiver:短按Home键");
                // The flag is written on every Home press, so a later press outside navigation
                // resets it to false.
                if(ActivityStack.getInstance().getTopActivity() instanceof NaviActivity) {
                    SpHelper.putBoolean(context,"home_press","navi_home_press",true );
                }else{
                    SpHelper.putBoolean(context,"home_press","navi_home_press",false );
                }
            } else if (recentAppsKey.equals(reason)) {
                LogUtils.info("HomeWatcherReceiver:长按Home键 或者 activity切换键");
            } else if (lockKey.equals(reason)) {
                LogUtils.info("HomeWatcherReceiver:锁屏");
            } else if (assistKey.equals(reason)) {
                LogUtils.info("HomeWatcherReceiver:samsung 长按Home键");
            }
        }
    }
}
