/*
 * A single purchase screen that serves two products, chosen by the "type" intent extra. The value
 * "flow" hides the hint and uses the traffic-pack title; any other value, including a missing
 * extra, shows the hint and uses the network-fee title. Tapping any grid cell opens
 * SelectPayTypeActivity without passing the tapped position.
 */
package cn.com.jallatec.xiaoka.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.PayAdapter;
import cn.com.jallatec.xiaoka.base.BaseActivity;

public class RechargeActvity extends BaseActivity {
    private GridView payGrid;
    private TextView hintText;
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        setContentView(R.layout.activity_network_cost_pay);
        type = getIntent().getStringExtra("type");
        payGrid = (GridView) findViewById(R.id.gv_pay);
        hintText = (TextView) findViewById(R.id.tv_hint_info);

        // With the constant first, a null type from a missing extra falls safely into the else
        // branch.
        if ("flow".equals(type)) {
            // INVISIBLE keeps the hint's space in the layout, so the grid below it does not shift.
            hintText.setVisibility(View.INVISIBLE);
            setTitle2("购买流量增速包");
        } else {
            hintText.setVisibility(View.VISIBLE);
            setTitle2("充值网络话费");
        }

        payGrid.setAdapter(new PayAdapter(this));
        payGrid.setOnItemClickListener(payItemListener);
    }

    AdapterView.OnItemClickListener payItemListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(RechargeActvity.this, SelectPayTypeActivity.class);
            startActivity(intent);
        }
    };

}
