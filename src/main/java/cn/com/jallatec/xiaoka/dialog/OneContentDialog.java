/*
 * Builds and shows a two-button confirmation dialog with one line of content. Each showDialog call
 * creates a new Dialog, fills the shared view fields through initView, sets texts and click
 * handlers, then shows it. The first overload forwards both buttons to caller listeners; the
 * second calls back only for confirm, while cancel just closes.
 */
package cn.com.jallatec.xiaoka.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;

public class OneContentDialog {
	private TextView tv_content;
	private TextView tv_confirm;
	private TextView tv_cancel;

	/**
	 * Public and replaced on every showDialog call, so it refers to the most recent dialog.
	 */
	public Dialog mDialog;

	public void showDialog(Context mContext, String content, String leftContent, String rightContent,
			final View.OnClickListener mLeftOnClick, final View.OnClickListener mRightOnClick) {
		mDialog = new Dialog(mContext, R.style.dialog);
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(false);
		initView(R.layout.one_content_dialog);
		tv_content.setText(content);
		tv_confirm.setText(rightContent);
		tv_cancel.setText(leftContent);
		// Right text and listener go to the confirm view, left to cancel; each listener runs
		// before the dialog closes.
		tv_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mRightOnClick.onClick(v);
				mDialog.dismiss();
			}
		});
		tv_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mLeftOnClick.onClick(v);
				mDialog.dismiss();
			}
		});
		mDialog.show();
	}

	public void showDialog(Context mContext, String title, String content, String cancelContent, String confirm,
	                       final View.OnClickListener mConfirOnClick) {
		mDialog = new Dialog(mContext, R.style.dialog);
		mDialog.setCancelable(true);
		mDialog.setCanceledOnTouchOutside(false);
		initView(R.layout.one_content_dialog);
		tv_content.setText(content);
		tv_confirm.setText(confirm);
		tv_cancel.setText(cancelContent);
		tv_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mConfirOnClick.onClick(v);
				mDialog.dismiss();
			}
		});
		tv_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		mDialog.show();
	}

	/**
	 * Reads mDialog's window, so mDialog must be assigned before this is called.
	 */
	private void initView(int ResId) {
		Window window = mDialog.getWindow();
		window.setContentView(ResId);
		tv_content = (TextView) window.findViewById(R.id.one_content_text);
		tv_cancel = (TextView) window.findViewById(R.id.tv_cancel);
		tv_confirm = (TextView) window.findViewById(R.id.tv_confirm);
	}
}
