/*
 * Builds and shows one of two dialogs with a title and content text. Both methods create a new
 * dialog, show it, then set its content view before looking up child views, since findViewById
 * searches the view set there. loadDialog wires a close icon to dismiss and a button area to the
 * caller's listener; loadDialogtwo wires one area to the caller's listener and the other to
 * dismiss.
 */
package cn.com.jallatec.xiaoka.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;

public class SetButtonDialog {
	/**
	 * Public, so a caller's listener can dismiss the dialog; each load call replaces it.
	 */
	public Dialog dialog;
	private TextView tv_set_title;
	private TextView tv_set_content;
	private TextView tv_btn;

	public void loadDialog(Context mcontext, String title, String content,
						   String btncontent, View.OnClickListener mOnClickListener) {

		dialog = new Dialog(mcontext, R.style.setdialog);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		dialog.getWindow().setContentView(R.layout.set_dialog_button);

		ImageButton ib_dismiss = (ImageButton) dialog
				.findViewById(R.id.ib_dismiss);

		tv_set_title = (TextView) dialog.findViewById(R.id.tv_set_title);
		tv_set_title.setText(title);

		tv_set_content = (TextView) dialog.findViewById(R.id.tv_set_content);
		tv_set_content.setText(content);
		tv_btn = (TextView) dialog.findViewById(R.id.tv_btn_text);
		tv_btn.setText(btncontent);

		ib_dismiss.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		RelativeLayout set_close = (RelativeLayout) dialog.findViewById(R.id.set_close);
		// Only the caller's listener runs here, so the dialog stays open unless that listener
		// closes it.
		set_close.setOnClickListener(mOnClickListener);
	}

	public void loadDialogtwo(Context mcontext, String title, String content,
	                          String cancel, String relieve, View.OnClickListener mOnClickListener) {

		dialog = new Dialog(mcontext, R.style.setdialog);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		dialog.getWindow().setContentView(R.layout.set_dialog_buttontwo);

		tv_set_title = (TextView) dialog.findViewById(R.id.tv_set_title);
		tv_set_title.setText(title);

		tv_set_content = (TextView) dialog.findViewById(R.id.tv_set_content);
		tv_set_content.setText(content);
		RelativeLayout rl_cancel = (RelativeLayout) dialog.findViewById(R.id.rl_cancel);
		// Same rule: only the caller's listener runs, and this area does not close the dialog.
		rl_cancel.setOnClickListener(mOnClickListener);

		RelativeLayout rl_relieve = (RelativeLayout) dialog.findViewById(R.id.rl_relieve);
		rl_relieve.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
}
