package cn.com.jallatec.xiaoka.view;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Tells the user a request failed, in a dialog with one button.
 */
public class ErrorDialogHelper {

    public static void show(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage("操作失败，请检查网络后重试")
                .setPositiveButton("确定", null)
                .show();
    }
}
