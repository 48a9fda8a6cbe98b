/*
 * Lets the user change three general switches: keep the screen on, hit eggs and hit red packets.
 * Each switch starts from a flag in the "set_config" preference store. Each change is saved back
 * to the same key and also sent to the server on a new thread. The screen-on switch also adds or
 * clears the keep-screen-on flag on this window.
 */
package cn.com.jallatec.xiaoka.set;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.CompoundButton;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.SettingRequest;
import cn.com.jallatec.xiaoka.util.SpHelper;

import com.kyleduo.switchbutton.SwitchButton;

/**
 * 通用設置頁面
 */
public class CurrencyActivity extends BaseActivity {
	private SwitchButton redPacketSwitch;
	private SwitchButton eggSwitch;
	private SwitchButton screenOnSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.currency_activity);
		setTitle2("通用");
		screenOnSwitch = (SwitchButton) findViewById(R.id.sb_ping);//常亮
		redPacketSwitch = (SwitchButton) findViewById(R.id.sb_hong);
		eggSwitch = (SwitchButton) findViewById(R.id.sb_cai);
		initSwitches();
		
	}
	/**
	 * The switches are set from stored values before any listener is attached, so filling them in
	 * does not fire an upload or a save.
	 */
	private void initSwitches() {
		// Each of the three reads passes true as its last argument, so all the toggles use the
		// same fallback.
		boolean screenOn = SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "screen_always_on", true);
		screenOnSwitch.setChecked(screenOn);
		boolean egg = SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "hit_egg", true);
		eggSwitch.setChecked(egg);
		boolean redPacket = SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "hit_red_packet", true);
		redPacketSwitch.setChecked(redPacket);
		screenOnSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The server key names differ from the local keys: screenOftenBright here,
				// screen_always_on in the preference store.
				uploadSetting("screenOftenBright",isChecked);
				if (isChecked) {
					// The flag only changes when the user toggles the switch; onCreate does not
					// apply the stored value to this window.
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				// The local save does not wait for or depend on the upload, which runs on its own
				// thread and returns at once.
				SpHelper.putBoolean(getApplicationContext(), "set_config", "screen_always_on", isChecked);
			}
		});
		eggSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				uploadSetting("touchEggs",isChecked);
				SpHelper.putBoolean(getApplicationContext(), "set_config", "hit_egg", isChecked);
			}
		});
		redPacketSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				uploadSetting("redEnvelopeSwitch",isChecked);
				SpHelper.putBoolean(getApplicationContext(), "set_config", "hit_red_packet", isChecked);
			}
		});
	}

	/**
	 * Runs the server call on a new thread because setUserSetting goes over the network and must
	 * stay off the UI thread. The result is only logged, and each toggle gets its own thread, so
	 * the order in which they finish is not fixed.
	 */
	public void uploadSetting(final String key , final boolean isChecked){
		new Thread(new Runnable() {
			@Override
			public void run() {
					LogUtils.debug( "stringStringMap="+SettingRequest.setUserSetting(key, isChecked));
			}
		}).start();
	}
}
