/*
 * Shows a reward popup, but only while the app is in the foreground, and labels the amount by
 * type: 1 as a red packet in yuan, 2 as data in M. Each call builds a new Dialog, and the close
 * button dismisses it.
 */
package cn.com.jallatec.xiaoka.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.communicate.utils.ShakeVoiceUtils;

public class RedPacketDialog {
    private Dialog dialog;
    ImageView closeButton;
    private TextView dataText;

    public void showRedPacket(final Context context, int type, int count) {
        // In the background nothing is shown and the call returns silently.
        if (ShakeVoiceUtils.isRunningForeground(context)) {
            //初始化dialog
            dialog = new Dialog(context, R.style.dialog);
            //设置物理返回键是否可用
            dialog.setCancelable(true);
            //设置点击屏幕外是否可用
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            Window window = dialog.getWindow();
            window.setContentView(R.layout.layout_red_packet);
            closeButton = (ImageView) window.findViewById(R.id.rl_packet_close);
            dataText = (TextView) window.findViewById(R.id.tv_huafei);
            TextView typeText = (TextView) window.findViewById(R.id.tv_red_packet_type);
            // Other type values leave the layout's default texts. For example, type 2 with count
            // 50 shows "50M" with the data label.
            if (type == 1) {
                dataText.setText(count + "元");
                typeText.setText("红包");
            } else if (type == 2) {
                dataText.setText(count + "M");
                typeText.setText("流量");
            }

            closeButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }
}
