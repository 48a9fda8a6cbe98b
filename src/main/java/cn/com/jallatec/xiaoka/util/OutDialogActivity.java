/*
 * Shows a dialog-style screen saying the account was used on another device, stamped with the
 * current time. Its single button opens HomeActivity and closes this screen.
 */
package cn.com.jallatec.xiaoka.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.HomeActivity;
import cn.com.jallatec.xiaoka.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OutDialogActivity extends Activity {
    private TextView titleView;
    private TextView negativeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_device_dialog);

        titleView=(TextView)findViewById(R.id.title);
        // The time is read when this screen is created and formatted as 24-hour HH:mm, for example
        // 21:05.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        Date curDate = new Date(System.currentTimeMillis());
        String timeText=formatter.format(curDate);
        titleView.setText("您的账号于"+timeText+" 在另一部设备上");


        negativeButton=(TextView)findViewById(R.id.negativeButton);

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(OutDialogActivity.this, HomeActivity.class));
                // finish removes this screen, so Back from HomeActivity does not return to it.
                finish();
            }
        });

    }
}
