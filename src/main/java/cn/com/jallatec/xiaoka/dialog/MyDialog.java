/*
 * A dialog showing one line of text that closes itself about two seconds after show. show starts a
 * background thread that sleeps two seconds and then posts a dismiss message to a Handler; dismiss
 * clears flag, which ends the thread's loop after its current sleep.
 */
package cn.com.jallatec.xiaoka.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.util.LogUtils;

public class MyDialog extends Dialog {
	Context context;

	// 退出界面显示2秒
	private int FLAG_DISMISS = 1;
	private TextView title;

	public MyDialog(Context context, String str) {
		super(context, R.style.dialog);
		super.setContentView(R.layout.dialog2);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(str);
	}

	@Override
	public void show() {
		super.show();
		mThread.start();
	}

	private Thread mThread = new Thread() {
		public void run() {
			super.run();
			while (flag) {
				try {
					Thread.sleep(2000);
					Message msg = mHandler.obtainMessage();
					msg.what = FLAG_DISMISS;
					mHandler.sendMessage(msg);
				} catch (InterruptedException e) {
					LogUtils.logException(e);
				}
			}

		};
	};
	private boolean flag = true;

	/**
	 * The no-argument Handler binds to the Looper of the thread constructing the dialog, so
	 * dismiss runs on that thread rather than the sleeping one.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == FLAG_DISMISS) {
				MyDialog.this.dismiss();
			}
		};
	};

	@Override
	public void dismiss() {
		super.dismiss();
		flag = false;
	}
}
