/*
 * Builds and shows a two-button confirm dialog. showDialog creates a fresh Dialog, initViews binds
 * the layout's text views, and each button runs the caller's listener and then dismisses. The
 * dialog field is public and is replaced on every call.
 */
package cn.com.jallatec.xiaoka.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;

public class ConfirmDialog {
    public Dialog dialog;
    private TextView contentText;
    private TextView cancelText;
    private TextView confirmText;

    /**
     * Both listeners are invoked without a null check, so callers must pass non-null ones. The
     * back key cancels the dialog without calling either listener.
     */
    public void showDialog(Context context, String content, String cancelButtonText,
                           String confirmButtonText, final View.OnClickListener onCancelListener, final View.OnClickListener onConfirmListener) {
        dialog = new Dialog(context, R.style.dialog);
        //设置物理返回键是否可用
        dialog.setCancelable(true);
        //设置点击屏幕外是否可用
        dialog.setCanceledOnTouchOutside(false);
        initViews(R.layout.one_content_dialog);
        contentText.setText(content);
        confirmText.setText(confirmButtonText);
        cancelText.setText(cancelButtonText);
        //设置点击确认
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's listener runs before dismiss, so it can still read the dialog's
                // views.
                onConfirmListener.onClick(v);
                dialog.dismiss();
            }
        });
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelListener.onClick(v);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /*
     * 初始化视图
     */
    private void initViews(int layoutId) {
        // The layout is set on the window. This must run before showDialog sets the texts, because
        // the three fields stay null until these lookups fill them.
        Window window = dialog.getWindow();
        window.setContentView(layoutId);
        contentText = (TextView) window.findViewById(R.id.one_content_text);
        cancelText = (TextView) window.findViewById(R.id.tv_cancel);
        confirmText = (TextView) window.findViewById(R.id.tv_confirm);
    }
}
