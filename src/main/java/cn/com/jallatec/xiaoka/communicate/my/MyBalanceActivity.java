/*
 * Shows the user's credit balance from the M800 SDK, with entries for recharging, viewing
 * consumption and going back. onCreate builds the views and writes the balance. It then shows
 * either the balance panel or a sign-up prompt, depending on whether the user has signed up with
 * the SDK. onClick opens RechargeActivity or ConsumptionActivity, or finishes the activity.
 */
package cn.com.jallatec.xiaoka.communicate.my;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;

import com.m800.sdk.M800SDK;

public class MyBalanceActivity extends BaseActivity {
    private TextView moneyView;
    private RelativeLayout rechargeLayout, consumptionLayout;
    private TextView titleView;
    private ImageView backButton;
    private LinearLayout balanceLayout;
    private LinearLayout signUpPromptLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before showBalance and the visibility switch, because both use
        // the views it looks up.
        initViews();
        // The balance is read and written even when the user has not signed up; in that case its
        // panel is simply hidden.
        showBalance();
        if (M800SDK.getInstance().hasUserSignedUp()) {
            signUpPromptLayout.setVisibility(View.GONE);
            balanceLayout.setVisibility(View.VISIBLE);
        } else {
            signUpPromptLayout.setVisibility(View.VISIBLE);
            balanceLayout.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        setContentView(R.layout.activity_my_balance);
        // The shared top bar supplies the centre title and back button that are looked up below.
        setTopTitle(View.inflate(this, R.layout.base_topbar, null));
        moneyView = (TextView) findViewById(R.id.my_money);
        signUpPromptLayout = (LinearLayout) findViewById(R.id.autodeng);
        balanceLayout = (LinearLayout) findViewById(R.id.myyue);
        titleView = (TextView) findViewById(R.id.tv_top_center);
        titleView.setText("我的余额");
        titleView.setTextColor(Color.parseColor("#ffffff"));
        rechargeLayout = (RelativeLayout) findViewById(R.id.my_recharge);
        rechargeLayout.setOnClickListener(this);
        consumptionLayout = (RelativeLayout) findViewById(R.id.my_consumption);
        consumptionLayout.setOnClickListener(this);
        backButton = (ImageView) findViewById(R.id.iv_top_back);
        backButton.setOnClickListener(this);
    }

    private void showBalance() {
        // The balance is shown through String.valueOf, so a value of 10 appears as "10.0" and 12.5
        // as "12.5", with no currency formatting.
        double balance = M800SDK.getInstance().getCreditManager().getBalance();
        moneyView.setText(String.valueOf(balance));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Clicks arrive here because initViews registers this activity as the listener.
        // super.onClick always runs first.
        switch (v.getId()) {
            case R.id.my_recharge:
                // Each click starts a new screen and leaves this one on the back stack, so
                // returning shows the balance as it was first read in onCreate.
                Intent intent1 = new Intent(MyBalanceActivity.this, RechargeActivity.class);
                startActivity(intent1);
                break;
            case R.id.my_consumption:
                Intent intent2 = new Intent(MyBalanceActivity.this, ConsumptionActivity.class);
                startActivity(intent2);
                break;
            case R.id.iv_top_back:
                finish();
                break;
        }
    }
}
