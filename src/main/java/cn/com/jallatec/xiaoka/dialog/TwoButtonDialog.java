/*
 * Shows a modal dialog with a title, a message and cancel and confirm buttons; tapping either
 * button closes it, and the confirm button first runs the caller's listener.
 */
package cn.com.jallatec.xiaoka.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;

public class TwoButtonDialog {

    /**
     * Public and replaced on each show call, so it holds only the most recent dialog.
     */
    public Dialog dialog;
    private TextView titleText, contentText, cancelButton, confirmButton;

    public void show(Context context, String title, String content, String cancelStr,
                     String sureStr, final View.OnClickListener listener) {
        dialog = new Dialog(context, R.style.dialog);
        dialog.setCancelable(true);
        // Back closes the dialog, but a touch outside it does not.
        dialog.setCanceledOnTouchOutside(false);
        initViews(R.layout.dialog_two_button);
        titleText.setText(title);
        contentText.setText(content);
        confirmButton.setText(sureStr);
        cancelButton.setText(cancelStr);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so the dialog is still showing while it runs.
                listener.onClick(v);
                dialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Must run after the dialog is created and before the text is set, since it fills the view
     * fields that show() uses.
     */
    private void initViews(int layoutResId) {
        final Window window = dialog.getWindow();
        window.setContentView(layoutResId);
        titleText = (TextView) window.findViewById(R.id.tv_title);
        contentText = (TextView) window.findViewById(R.id.tv_content);
        cancelButton = (TextView) window.findViewById(R.id.tv_cancel);
        confirmButton = (TextView) window.findViewById(R.id.tv_confirm);
    }

}
