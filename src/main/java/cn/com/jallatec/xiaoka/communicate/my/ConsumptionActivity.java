/*
 * Builds a screen with a custom top bar and four controls, all using this activity as their click
 * listener. onCreate sets the layout and then wires the views. onClick first passes every click to
 * the base class, then handles the close control locally by finishing the activity.
 */
package cn.com.jallatec.xiaoka.communicate.my;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;

public class ConsumptionActivity extends BaseActivity {
    private ImageView finishButton;
    private Button callLogButton;
    private ImageView calendarButton;
    private Button recordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because its findViewById calls need these
        // views to exist.
        setContentView(R.layout.activity_consumption);
        initViews();
    }

    private void initViews() {
        // The top bar is inflated with no parent, so BaseActivity's setTopTitle decides where it
        // is attached.
        setTopTitle(View.inflate(this, R.layout.consumption_top, null));
        finishButton = (ImageView) findViewById(R.id.consumption_finish);
        finishButton.setOnClickListener(this);
        callLogButton = (Button) findViewById(R.id.call_log);
        callLogButton.setOnClickListener(this);
        calendarButton = (ImageView) findViewById(R.id.calendar);
        calendarButton.setOnClickListener(this);
        recordButton = (Button) findViewById(R.id.consumption_record);
        recordButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the close control is matched here. Clicks on the call-log, calendar and record
        // controls reach only super.onClick.
        switch (v.getId()) {
            case R.id.consumption_finish:
                finish();
                break;
        }
    }
}
