/*
 * Shows three switches for voice broadcast, wake-up and new-message reading, each seeded from a
 * boolean in the "set_config" preferences. When the user flips a switch, the new value is sent to
 * the server on a worker thread and stored locally. The wake-up switch also starts or stops
 * wake-up listening through the manager singleton.
 */
package cn.com.jallatec.xiaoka.set;

import android.os.Bundle;
import android.widget.CompoundButton;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.iflytek.IflytekManager;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.SettingRequest;
import cn.com.jallatec.xiaoka.util.SpHelper;

import com.kyleduo.switchbutton.SwitchButton;

import java.util.Map;

public class VoiceSettingActivity extends BaseActivity {
    private SwitchButton wakeSwitch;
    private SwitchButton playSwitch;
    private SwitchButton voiceSwitch;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_voice_activity);
        setTitle2("语音设置");
        wakeSwitch = (SwitchButton)findViewById(R.id.sb_wake);
        playSwitch = (SwitchButton)findViewById(R.id.sb_play);
        voiceSwitch = (SwitchButton)findViewById(R.id.sb_yuyin);
        // Must run after the three findViewById calls, because initSwitches dereferences all three
        // fields.
        initSwitches();

    }
    private void initSwitches() {
        LogUtils.debug("VoiceSettingActivity.BaseCallback");


        // Each default applies only when no value has been stored yet: broadcast on, wake-up off,
        // new-message reading on.
        boolean isOpenYuYin = SpHelper.getBoolean2(BaseApplication.getAppContext(),"set_config", "voice",true);
        voiceSwitch.setChecked(isOpenYuYin);
        boolean isOpenWake = SpHelper.getBoolean2(BaseApplication.getAppContext(),"set_config", "speak_wake_up",false);
        wakeSwitch.setChecked(isOpenWake);
        boolean isOpenPlay = SpHelper.getBoolean2(BaseApplication.getAppContext(),"set_config", "speak_new_message",true);
        playSwitch.setChecked(isOpenPlay);
        // Listeners are attached only after every setChecked above, so seeding the switches from
        // storage neither reports to the server nor rewrites the same values.
        voiceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The server report runs asynchronously, so the local write below happens at once
                // whatever the request's outcome.
                reportSetting("voiceBroadcast",isChecked);
                SpHelper.putBoolean(getApplicationContext(),"set_config","voice",isChecked);
            }
        });

        wakeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                reportSetting("voiceNotify",isChecked);
                SpHelper.putBoolean(getApplicationContext(),"set_config","speak_wake_up",isChecked);
                // The stored flag is written first, then wake-up listening is started or stopped
                // to match the switch.
                if(isChecked){
                    IflytekManager.getInstance().startWakeup(getClass().getSimpleName());
                }else{
                    IflytekManager.getInstance().stopWakeup();
                }
            }
        });
        playSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                reportSetting("newsBroadcat",isChecked);
                SpHelper.putBoolean(getApplicationContext(),"set_config","speak_new_message",isChecked);
            }
        });
    }
    /**
     * Sends the request on a new thread so the network call stays off the UI thread; the returned
     * map is only logged and never reaches the switches.
     */
    public void reportSetting(final String key,final boolean value){
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String,String>stringStringMap = SettingRequest.setUserSetting(key,value);
                LogUtils.debug("stringStringMap="+ stringStringMap);
            }
        }).start();
    }
}
