/*
 * Shows the given message as a short toast in the given context.
 */
package cn.com.jallatec.xiaoka.communicate.utils;

import android.content.Context;
import android.widget.Toast;

public class AlertUtils {

    public static void toast(Context context, String errorMsg) {
        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
    }

}
