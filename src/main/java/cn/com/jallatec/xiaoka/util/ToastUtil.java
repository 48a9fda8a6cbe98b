/*
 * Shows short toasts through one shared Toast. It is created on first use with the AppConfig
 * context and then reused by changing its text, so a new message replaces the one on screen
 * instead of queuing behind it.
 */
package cn.com.jallatec.xiaoka.util;

import android.widget.Toast;

import cn.com.jallatec.xiaoka.callback.AppConfig;

public class ToastUtil {
    private static Toast toast = null;

    public static void showToast(String text) {
        if (null == toast) {
            toast = Toast.makeText(AppConfig.getInstance().getContext(), text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

}
