/*
 * Saves a refresh time string under set_refresh_time in the refresh_time preferences; commit
 * writes it synchronously before the method returns.
 */
package cn.com.jallatec.xiaoka.library.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Description : 刷新时间保存
 */
public class RefreshTimeStore {


    /**
     * 保存刷新的时间
     */
    public static void saveRefreshTime(Context ctx, String time) {

        SharedPreferences prefs = ctx.getSharedPreferences("refresh_time", Context.MODE_APPEND);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("set_refresh_time", time);
        editor.commit();
    }

}
