/*
 * Builds and shows a new dialog on each call and keeps nothing between calls. Its login button
 * opens MLoginActivity and finishes the calling screen, while the other button only closes the
 * dialog.
 */
package cn.com.jallatec.xiaoka.communicate.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;

/**
 * Registration's dialog for a number that is already registered: it offers to log in with it.
 */
public class CallDialogHelper {

    public static void show(final Activity activity, String phone) {
        final Dialog dialog = new Dialog(activity, R.style.dialog);
        dialog.setCancelable(true);
        // Back closes the dialog; a touch outside it does not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.is_regist_dialog);
        ((TextView) window.findViewById(R.id.title)).setText("+86" + phone + " 已注册");
        TextView loginButton = (TextView) window.findViewById(R.id.negativeButton);
        loginButton.setText("登录");
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.startActivity(new Intent(activity, MLoginActivity.class));
                // The calling screen closes, so going back from the login screen does not return
                // to it.
                activity.finish();
            }
        });
        window.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
