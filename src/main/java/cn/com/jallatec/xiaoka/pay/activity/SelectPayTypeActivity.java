/*
 * An order payment screen with two payment methods, each shown as a row with a checkbox. Every tap
 * on a row or box goes through selectPayType, so after any tap exactly one method is checked.
 * Submit first checks the network: with no connection it shows a toast; otherwise it calls
 * onRefreshClick if the wx box is checked, and updateErrorLayout if not.
 */
package cn.com.jallatec.xiaoka.pay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.util.NetworkUtil;

public class SelectPayTypeActivity extends BaseActivity {
    private TextView totalText;
    private LinearLayout wxLayout;
    private CheckBox wxCheckBox;
    private LinearLayout zfbLayout;
    private CheckBox zfbCheckBox;
    private Button submitButton;

    private String practicalAmount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The order matters: initView needs the layout before it looks up views, and initBaseData
        // uses totalText and submitButton, which initView assigns.
        setContentView(R.layout.activity_select_pay_type);
        initView();
        initBaseData();
    }

    public void initView() {
        setTitle2("支付订单");
        totalText = (TextView) findViewById(R.id.tv_pay_total_sum);
        wxLayout = (LinearLayout) findViewById(R.id.ll_paytype_of_wx);
        wxCheckBox = (CheckBox) findViewById(R.id.cb_paytype_of_wx);
        zfbLayout = (LinearLayout) findViewById(R.id.ll_paytype_of_zfb);
        zfbCheckBox = (CheckBox) findViewById(R.id.cb_paytype_of_zfb);
        submitButton = (Button) findViewById(R.id.btn_pay_submit);
        
        wxLayout.setOnClickListener(wxLayoutListener);
        wxCheckBox.setOnClickListener(wxCheckListener);
        zfbCheckBox.setOnClickListener(zfbCheckListener);
        zfbLayout.setOnClickListener(zfbLayoutListener);
    }

    public void initBaseData() {
        Intent intent = getIntent();
        // Read from the "practical" extra; it is null when the caller sends no extras. The total
        // label shows a fixed string either way.
        practicalAmount = intent.getStringExtra("practical");

        totalText.setText("￥ 0.01元");
        submitButton.setOnClickListener(submitListener);
    }
    
    /**
     * The row and the checkbox for each method call the same selectPayType, so tapping either one
     * has the same effect.
     */
    View.OnClickListener wxLayoutListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            selectPayType("wx");
        }
    };
    
    /**
     * A checkbox toggles itself before this listener runs. Tapping an already checked wx box
     * unchecks it first, and selectPayType then checks it again.
     */
    View.OnClickListener wxCheckListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            selectPayType("wx");
        }
    };

    View.OnClickListener zfbLayoutListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            selectPayType("zfb");
        }
    };
    
    View.OnClickListener zfbCheckListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            selectPayType("zfb");
        }
    };
    
    View.OnClickListener submitListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Connectivity is checked before the selected method, so with no network the toast
            // appears even if nothing is checked.
            if (NetworkUtil.isNetworkAvailable(SelectPayTypeActivity.this)) {
                if (wxCheckBox.isChecked()) {
                    onRefreshClick();
                } else {
                    updateErrorLayout();
                }
            } else {
                Toast.makeText(SelectPayTypeActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Example: with wx checked, a zfb tap unchecks wx and checks zfb. Any string other than "wx"
     * or "zfb" changes nothing, and type must not be null because equals is called on it.
     */
    public void selectPayType(String type) {
        if (type.equals("wx")) {
            if (zfbCheckBox.isChecked()) {
                zfbCheckBox.setChecked(false);
            }
            if (!wxCheckBox.isChecked()) {
                wxCheckBox.setChecked(true);
            }
        }
        if (type.equals("zfb")) {
            if (wxCheckBox.isChecked()) {
                wxCheckBox.setChecked(false);
            }
            if (!zfbCheckBox.isChecked()) {
                zfbCheckBox.setChecked(true);
            }
        }
    }

    private void updateErrorLayout() {
    }

    private void onRefreshClick() {

    }
}
