/*
 * Lets the user turn two call options on or off, each stored as a boolean in the "set_config"
 * preferences under "net_call" and "normal_call" and read back with false as the default. Each
 * switch is first set from its stored value and only then given a listener, so restoring the state
 * writes nothing, and later toggles save the new state at once.
 */
package cn.com.jallatec.xiaoka.communicate.my.myview;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.util.SpHelper;

import com.kyleduo.switchbutton.SwitchButton;

/**
 * 设置页面----》默认电话设置页面
 */
public class MyPageIncoming extends BaseActivity implements View.OnClickListener {
    /**
     * Value used for a key that has never been saved.
     */
    private boolean defaultChecked= false;
    private SwitchButton normalCallSwitch,netCallSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mypage_telegramvideo);
        setTitle2("默认电话");
        normalCallSwitch = (SwitchButton) findViewById(R.id.ck_gou);
        netCallSwitch = (SwitchButton) findViewById(R.id.ck_receive);
        this.initNetCallSwitch();
        initNormalCallSwitch();
    }

    private void initNetCallSwitch() {
        // Read through the application context; the checked state is applied before the listener
        // is attached below, so this restore is not written back.
        boolean netCall = SpHelper.getBoolean2(this.getApplicationContext(), "set_config", "net_call", defaultChecked);
        if (netCall) {
            netCallSwitch.setChecked(netCall);
        } else {
            netCallSwitch.setChecked(netCall);
        }
        // Each toggle writes isChecked under "net_call" in both branches, so the stored value
        // always follows the switch.
        netCallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    SpHelper.putBoolean(getApplicationContext(), "set_config", "net_call", isChecked);
                } else {
                    SpHelper.putBoolean(getApplicationContext(), "set_config", "net_call", isChecked);
                }
            }
        });
    }

    private void initNormalCallSwitch() {
        // Same pattern as initNetCallSwitch for the "normal_call" key; the two switches are stored
        // independently and never change each other.
        boolean normalCall = SpHelper.getBoolean2(this.getApplicationContext(), "set_config", "normal_call", defaultChecked);
        if (normalCall) {
            normalCallSwitch.setChecked(normalCall);
        } else {
            normalCallSwitch.setChecked(normalCall);
        }
        normalCallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    SpHelper.putBoolean(getApplicationContext(), "set_config", "normal_call", isChecked);
                } else {
                    SpHelper.putBoolean(getApplicationContext(), "set_config", "normal_call", isChecked);
                }
            }
        });
    }
}
