/*
 * Shows a dialog titled with the account prefixed by "+86" and offering two choices: the negative
 * button opens the registration screen and finishes the calling activity, and the positive button
 * only dismisses the dialog.
 */
package cn.com.jallatec.xiaoka.communicate.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;

public class RegisterDialogs {

    public static void showRegisterDialog(Context context, String accout) {
        TextView negativeButton;
        TextView positiveButton;
        final Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // The layout is installed on the dialog's window after show(), and the buttons and title
        // are then looked up from that window rather than from an inflated view.
        Window window = dialog.getWindow();
        window.setContentView(R.layout.is_regist_dialog);
        negativeButton = (TextView) window.findViewById(R.id.negativeButton);
        positiveButton = (TextView) window.findViewById(R.id.positiveButton);
        TextView title = (TextView) window.findViewById(R.id.title);

        String nickname = "+86" + accout;
        title.setText(nickname);

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context must be an Activity, because it is cast to one to finish it right
                // after the registration screen is started.
                context.startActivity(new Intent(context, RegisterActivity.class));
                ((Activity) context).finish();
                dialog.dismiss();
            }
        });
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

}
