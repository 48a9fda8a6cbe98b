/*
 * Shows a one-line message dialog that closes itself about two seconds after show. A background
 * thread sleeps and then posts a message, which the handler turns into dismiss. The running flag
 * links the two: show sets it, dismiss clears it, and the thread loop exits once it sees it
 * cleared.
 */
package cn.com.jallatec.xiaoka.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.util.LogUtils;

public class AutoDismissDialog extends Dialog {
    /**
     * 定时退出自己的消息ID
     */
    private int dismissMessageId = 1;

    private boolean running = true;
    private Thread timerThread;
    private final Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // Each pass waits 2000 ms and then posts, so a dialog that is still shown gets
            // dismissed on the next tick.
            while (running) {
                try {
                    Thread.sleep(2000);
                    Message msg = handler.obtainMessage();
                    msg.what = dismissMessageId;
                    handler.sendMessage(msg);
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop carries on while running stays true.
                    LogUtils.logException(e);
                }
            }
        }
    };

    /**
     * Created with the no-argument Handler, so it runs on the looper of the thread that builds the
     * dialog, and dismiss happens there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == AutoDismissDialog.this.dismissMessageId) {
                dismiss();
            }
        }
    };

    public AutoDismissDialog(Context context, String content) {
        super(context, R.style.dialog);
        super.setContentView(R.layout.dialog2);
        TextView tv = (TextView) this.findViewById(R.id.title);
        tv.setText(content);
    }

    @Override
    public void show() {
        super.show();
        running = true;
        // A shown-again dialog gets a new thread; one still alive keeps ticking.
        if (timerThread == null || !timerThread.isAlive()) {
            timerThread = new Thread(timerTask);
            timerThread.start();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Cleared after super.dismiss so the timer thread stops at its next loop check.
        running = false;
    }
}
