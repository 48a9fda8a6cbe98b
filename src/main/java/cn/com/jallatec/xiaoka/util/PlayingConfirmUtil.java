/*
 * Remembers in shared preferences whether the user has allowed playback off Wi-Fi.
 */
package cn.com.jallatec.xiaoka.util;

import cn.com.jallatec.xiaoka.interfaces.JallatecManager;

public class PlayingConfirmUtil {


    public static boolean isShowDilaog_GprsPlay(){//是否显示
        String notWifi=SpUtil.spReadStr(JallatecManager.getInstance().getApplicationContext(), "jallatec_config", "playing_confirm_not_wifi");
        // Only the stored value "1" hides the dialog; a missing, blank or other value shows it.
        return  StringUtil.isNotBlank(notWifi)?("1".equals(notWifi)?false:true):true;
    }

    /**
     * Writes "1", so the dialog stays hidden afterward.
     */
    public static void permissionNotWifiPlay(){
        SpUtil.spWriteStr(JallatecManager.getInstance().getApplicationContext(), "jallatec_config", "playing_confirm_not_wifi","1");
    }

}
