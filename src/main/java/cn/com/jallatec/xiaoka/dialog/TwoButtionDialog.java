/*
 * Builds a two-button confirmation dialog from the dialog_two_button layout, with title, content
 * and button texts supplied by the caller. Each showDialog call creates a fresh Dialog, runs
 * initView to bind the four text views, wires the buttons and shows the dialog last. A button
 * click runs the caller's listener first and then dismisses.
 */
package cn.com.jallatec.xiaoka.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;

/**
 * 两个按钮的对话框
 *
 */
public class TwoButtionDialog {
    /**
     * Public and replaced by every showDialog call, so it refers only to the latest dialog.
     */
    public Dialog mDialog;
    private TextView tv_content;
    private TextView tv_title;
    private TextView tv_confirm;
    private TextView tv_cancel;

    /**
     * 展现对话框
     *
     * @param context
     * @param title
     * @param content
     * @param mLeftOnClick  左边按钮的click事件
     * @param mRightOnClick 右边按钮的click事件
     */
    public void showDialog(Context context, String title, String content, final String leftbutton,
                           final String rightbutton, final View.OnClickListener mLeftOnClick, final View.OnClickListener mRightOnClick) {
        mDialog = new Dialog(context, R.style.dialog);
        mDialog.setCancelable(true);//可以被返回键销毁
        mDialog.setCanceledOnTouchOutside(false);
        initView(R.layout.dialog_two_button);
        //设置标题
        tv_title.setText(title);
        tv_content.setText(content);
        //设置按钮文本，右边按钮的点击方法
        tv_confirm.setText(rightbutton);
        tv_cancel.setText(leftbutton);
        // The right button is tv_confirm. Its listener runs before dismiss, so it sees the dialog
        // still open. Both listeners are called without a null check and must be non-null.
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRightOnClick.onClick(v);//触发点击方法
                mDialog.dismiss();
            }
        });
        //设置左边按钮的点击方法
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLeftOnClick.onClick(v);//触发点击方法
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }

    /**
     * 展现对话框,点击取消关闭
     *
     * @param context
     * @param title
     * @param content
     * @param mConfirOnClick 按钮的click事件
     */
    public void showDialog(Context context, String title, String content, String leftbutton, String rightbutton, final View.OnClickListener mConfirOnClick) {
        mDialog = new Dialog(context, R.style.dialog);
        mDialog.setCancelable(true);//可以被返回键销毁
        mDialog.setCanceledOnTouchOutside(false);
        initView(R.layout.dialog_two_button);
        //设置标题
        tv_title.setText(title);
        tv_content.setText(content);
        //设置按钮文本，右边按钮的点击方法
        tv_confirm.setText(rightbutton);
        tv_cancel.setText(leftbutton);
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConfirOnClick.onClick(v);//触发点击方法
                mDialog.dismiss();
            }
        });
        //设置左边按钮的点击方法
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            // In this overload the left button only dismisses; no caller code runs for it.
            @Override
            public void onClick(View v) {

                mDialog.dismiss();
            }
        });
        mDialog.show();
    }


    /**
     * 初始化控件
     */
    private void initView(int layoutResID) {

        // mDialog must already be assigned; the content is set before show, and each lookup
        // depends on the layout having that id.
        Window window = mDialog.getWindow();
        window.setContentView(layoutResID);

        tv_title = (TextView) window.findViewById(R.id.tv_title);
        tv_content = (TextView) window.findViewById(R.id.tv_content);
        tv_cancel = (TextView) window.findViewById(R.id.tv_cancel);
        tv_confirm = (TextView) window.findViewById(R.id.tv_confirm);
    }
}
