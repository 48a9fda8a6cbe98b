/*
 * Lets the user change four privacy switches: recommend friend, location search, phone search and
 * radar search. Radar search is read from and written to the "set_config" preference store. The
 * other three take their first state from the M800 SDK user preference store; on change they write
 * to that store, to "set_config" and to the server. Every change is uploaded on its own background
 * thread.
 */
package cn.com.jallatec.xiaoka.set;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.SettingRequest;
import cn.com.jallatec.xiaoka.util.SpHelper;

import com.kyleduo.switchbutton.SwitchButton;
import com.m800.sdk.M800SDK;

/**
 * 有關我的=>隱私設置頁面
 */
public class MyPagePrivacy extends BaseActivity implements View.OnClickListener{
	private SwitchButton knowSwitch;
	private SwitchButton locationSwitch;
	private SwitchButton phoneSwitch;
	private SwitchButton radarSwitch;
	/**
	 * Holds the SDK settings store, whose sound, notification and vibration flags drive the
	 * recommend, location and phone switches.
	 */
	private com.m800.sdk.setting.SettingsStore userPreference;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mypage_privacy);
		setTitle2("隐私设置");
		// This must be assigned before initRecommendSwitch, initLocationSearchSwitch and
		// initPhoneSearchSwitch run, because each reads it immediately.
		userPreference = M800SDK.getInstance().getUserPreference();
		knowSwitch = (SwitchButton) findViewById(R.id.ck_know);//推荐朋友
		locationSwitch = (SwitchButton) findViewById(R.id.ck_seek);//位置搜索
		phoneSwitch = (SwitchButton) findViewById(R.id.ck_phone);//手机号码搜索
		radarSwitch = (SwitchButton) findViewById(R.id.ck_lei);//雷达搜索        
		initSwitches();


		// These three run after initSwitches; each sets its switch and only then attaches its
		// listener, so setting the first state does not write or upload anything.
		initRecommendSwitch();
		initLocationSearchSwitch();
		initPhoneSearchSwitch();

	}
	/**
	 * Only the radar switch is set up here. It reads "radar_search" with true as the last
	 * argument, and on change saves locally before uploading.
	 */
	private void initSwitches() {
		boolean radarSearch = SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "radar_search", true);
		radarSwitch.setChecked(radarSearch);
		radarSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SpHelper.putBoolean(BaseApplication.getAppContext(), "set_config", "radar_search", isChecked);
				uploadSetting("radarSearch",isChecked);
			}
		});

	}
	/**
	 * 推荐朋友
	 */
	private void initRecommendSwitch() {
		// The recommend switch takes its state from the SDK sound flag, not from the
		// "recommend_friend" key it writes. That key is written here but never read on this
		// screen.
		final boolean recommendToOther = userPreference.isSoundEnabled();
		knowSwitch.setChecked(recommendToOther);
		knowSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// This one toggle updates three places in turn: the SDK store, the local
				// preference key, and the server under recommendToOther.
				userPreference.setSoundEnabled(isChecked);
				SpHelper.putBoolean(BaseApplication.getAppContext(), "set_config", "recommend_friend", isChecked);
				uploadSetting("recommendToOther",isChecked);
			}
		});
	}
	/**
	 * 位置搜索
	 */
	private void initLocationSearchSwitch() {
		// The location switch mirrors the SDK notification flag. On change it also writes
		// "location_search" locally and uploads under positionSearch.
		final boolean positionSearch = userPreference.isNotificationEnabled();
		locationSwitch.setChecked(positionSearch);
		locationSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				userPreference.setNotificationEnabled(isChecked);
				SpHelper.putBoolean(BaseApplication.getAppContext(), "set_config", "location_search", isChecked);
				uploadSetting("positionSearch",isChecked);
			}
		});

	}

	/**
	 * 电话搜索
	 */
	private void initPhoneSearchSwitch() {
		// The phone switch mirrors the SDK vibration flag. On change it also writes "phone_search"
		// locally and uploads under phoneSearch.
		final boolean phoneSearch = userPreference.isVibrationEnabled();
		phoneSwitch.setChecked(phoneSearch);
		phoneSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				userPreference.setVibrationEnabled(isChecked);
				SpHelper.putBoolean(BaseApplication.getAppContext(), "set_config", "phone_search", isChecked);
				uploadSetting("phoneSearch",isChecked);
			}
		});
	}

	/**
	 * Runs the server call on a new thread to keep the network off the UI thread; the result is
	 * only logged.
	 */
	public void uploadSetting(final String key , final boolean isChecked){
		new Thread(new Runnable() {
			@Override
			public void run() {
					LogUtils.debug("setSetting" + SettingRequest.setUserSetting(key, isChecked));
			}
		}).start();
	}
}
