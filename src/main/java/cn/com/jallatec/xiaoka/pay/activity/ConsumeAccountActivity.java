/*
 * An account summary screen with three tappable rows. The network and flow rows both open
 * RechargeActvity; the flow row also adds a "type" extra of "flow", which that screen reads to
 * change its title and hide its hint. The red packet row opens RedPacketRecordActivity. Both
 * balance labels show fixed text set during initView.
 */
package cn.com.jallatec.xiaoka.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;

public class ConsumeAccountActivity extends BaseActivity {

    private RelativeLayout networkLayout;
    private TextView networkText;
    private RelativeLayout flowLayout;
    private TextView flowText;
    private RelativeLayout redPacketLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化界面
        initView();
    }

    private void initView() {
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.activity_consume_account);
        setTitle2("消费账户");

        networkLayout = (RelativeLayout) findViewById(R.id.rl_network);
        networkText = (TextView) findViewById(R.id.tv_network_consume);

        flowLayout = (RelativeLayout) findViewById(R.id.rl_flow);
        flowText = (TextView) findViewById(R.id.tv_flow_consume);

        redPacketLayout = (RelativeLayout) findViewById(R.id.rl_red_packet);

        networkLayout.setOnClickListener(this);
        flowLayout.setOnClickListener(this);
        redPacketLayout.setOnClickListener(this);

        networkText.setText("1.15元");
        flowText.setText("213分钟");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.rl_network: // 网络话费余额
                startActivity(new Intent(this, RechargeActvity.class));
                break;
            case R.id.rl_flow:
                // The extra value "flow" must match the literal that RechargeActvity compares
                // against exactly.
                startActivity(new Intent(this, RechargeActvity.class).putExtra("type", "flow"));
                break;
            case R.id.rl_red_packet:
                startActivity(new Intent(this, RedPacketRecordActivity.class));
                break;
            default:
                break;
        }
    }
}
