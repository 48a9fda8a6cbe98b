/*
 * Shows a short-lived settings dialog with a title and closes it on its own after a countdown. A
 * Timer thread counts down once per second and sends the remaining count to mHandler, which at
 * zero cancels the timer and dismisses the dialog.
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

/**
 * Static dialog, timer and handler: a second dialog replaces the first, and starting a new
 * countdown cancels the earlier timer.
 */
public class WifiSettingDialog {
    private static Dialog dialog;

    public  void loadDialog(Context mcontext,String title) {
        dialog = new Dialog(mcontext, R.style.setdialog);
        dialog.setCancelable(true);//可以被返回键销毁
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.getWindow().setContentView(R.layout.setting_dialog);
        TextView tv_set_title =(TextView)dialog.findViewById(R.id.tv_set_title);
        tv_set_title.setText(title);
        // With 1, the first tick, one second after scheduling, brings the count to 0, so the
        // dialog closes after about a second.
        countDown(1);
    }


    private  static Timer timer;
    private static TimerTask timerTask;
    /**
     * The Timer task runs off the UI thread, so dismissal is handed to this handler; it acts only
     * on count 0 and ignores other values.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int count = msg.arg1;
            if(count == 0) {
                timer.cancel();
                dialog.dismiss();
            }
        }
    };

    /**
     * 倒计时
     * @param startCount 开始的时间秒
     */
    public static void countDown(int startCount){
        // Example: startCount 3 sends 2, 1 and 0 at one, two and three seconds, and the dialog
        // closes on the 0. A start of 0 or less sends nothing, so the dialog stays open until it
        // is closed some other way.
        LogUtils.debug("【countDown】startCount="+startCount);
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timerTask = new TimerTask() {
            int count = startCount;
            @Override
            public void run() {
                // After reaching 0 the task keeps firing but sends nothing, until the handler
                // cancels the timer.
                if (count > 0) {
                    count--;
                    Message message = mHandler.obtainMessage();
                    message.arg1 = count;
                    mHandler.sendMessage(message);
                }
            }
        };
        timer.schedule(timerTask, 1000, 1000);// 1s后启动任务，每过1s启动一次
    }

}
