/*
 * Shows a titled message dialog that closes itself after a five-second countdown. loadDialog
 * stores the dialog in a static field and starts countDown, which captures that dialog and its own
 * Timer, ticks once a second on the timer thread, and sends each remaining count to a Handler that
 * dismisses the captured dialog at zero.
 */
package cn.com.jallatec.xiaoka.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.util.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

public class SetDialog {
	private static Timer timer;
	private static TimerTask timerTask;

	private static Dialog dialog;

	public void loadDialog(Context mcontext, String title, String content) {
		dialog = new Dialog(mcontext, R.style.setdialog);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		dialog.getWindow().setContentView(R.layout.set_dialog);

		TextView tv_set_title = (TextView) dialog.findViewById(R.id.tv_set_title);
		tv_set_title.setText(title);

		TextView tv_set_content = (TextView) dialog.findViewById(R.id.tv_set_content);
		tv_set_content.setText(content);


		countDown(5);
	}

	private static Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int count = msg.arg1;
			// Only the zero tick acts. Its countdown's timer has already been cancelled, so no
			// further ticks come, and it dismisses the dialog that countdown was started for.
			if (count == 0) {
				((Dialog) msg.obj).dismiss();

			}
		}
	};

	public static void countDown(final int startCount) {
		LogUtils.debug("【countDown】startCount=" + startCount);
		final Timer ownTimer = new Timer();
		// Captured now so a later loadDialog replacing the static dialog does not change which
		// dialog this countdown closes.
		final Dialog ownDialog = dialog;
		timer = ownTimer;
		timerTask = new TimerTask() {
			int count = startCount;

			@Override
			public void run() {
				if (count > 0) {
					--count;
					if (count == 0) {
						ownTimer.cancel();
					}
					Message message = mHandler.obtainMessage();
					message.arg1 = count;
					message.obj = ownDialog;
					mHandler.sendMessage(message);
				}
			}
		};
		// First tick after one second, then one per second: with startCount 5 the counts sent are
		// 4, 3, 2, 1, 0, and the timer is cancelled on the 0 tick, about five seconds in.
		timer.schedule(timerTask, 1000, 1000);

	}

}
