/*
 * Lets the user change seven notification switches: new friend, new message, preview, and sound
 * and vibration for messages and calls. Each switch starts from a flag in the "set_config"
 * preference store. On each change, the new value is sent to the server on a background thread and
 * then saved under the local key. The server key name and the local key name differ for each
 * switch.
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

/**
 * 有關我的=>消息通知頁面
 */
public class MyPageInform extends BaseActivity implements View.OnClickListener{
	/**
	 * Each switch field is assigned in onCreate before initSwitches runs, and initSwitches reads
	 * every one of them.
	 */
	private SwitchButton newFriendSwitch;
	private SwitchButton newMessageSwitch;
	private SwitchButton showPreviewSwitch;
	private SwitchButton voiceMessageSwitch;
	private SwitchButton voiceCallSwitch;
	private SwitchButton shockMessageSwitch;
	private SwitchButton shockCallSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mypage_inform);
		setTitle2("消息通知");
		newFriendSwitch = (SwitchButton) findViewById(R.id.sb_newfriend);//新朋友提醒
		newMessageSwitch = (SwitchButton) findViewById(R.id.sb_newmessage);//新消息通知
		showPreviewSwitch = (SwitchButton) findViewById(R.id.sb_show);//显示预览
		voiceMessageSwitch = (SwitchButton) findViewById(R.id.sb_voicemessage);//消息通知声音
		voiceCallSwitch = (SwitchButton) findViewById(R.id.sb_voicecall);//通话通知声音
		shockMessageSwitch = (SwitchButton) findViewById(R.id.sb_shockmessage);//消息震动
		shockCallSwitch = (SwitchButton) findViewById(R.id.sb_shockcall);//来电震动
		initSwitches();

	}
	/**
	 * All seven values are loaded and set before any listener is attached, so setting the first
	 * state does not trigger uploads or writes.
	 */
	private void initSwitches() {
		// Each read passes true as its last argument, so every switch shares the same fallback
		// value.
		boolean vibrationCallIn = SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "vibration_call_in", true);
		shockCallSwitch.setChecked(vibrationCallIn);
		boolean soundCallIn = SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "sound_call_in", true);
		voiceCallSwitch.setChecked(soundCallIn);
		boolean soundNewMessage = SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "sound_new_message", true);
		voiceMessageSwitch.setChecked(soundNewMessage);
		boolean showPreview = SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "show_preview", true);
		showPreviewSwitch.setChecked(showPreview);
		boolean newMessage = SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "new_message", true);
		newMessageSwitch.setChecked(newMessage);
		boolean newFriend = SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "new_friend", true);
		newFriendSwitch.setChecked(newFriend);
		boolean vibrationNewMessage = SpHelper.getBoolean2(BaseApplication.getAppContext(), "set_config", "vibration_new_message", true);
		shockMessageSwitch.setChecked(vibrationNewMessage);

		// Server and local keys pair up as follows: newFriendsNotice with new_friend,
		// incomeingPhoneShake with vibration_call_in, newMessageShake with vibration_new_message,
		// incomingPhoneBells with sound_call_in, newMessageBells with sound_new_message,
		// showPreview with show_preview, and newMessageNotice with new_message. Changing one name
		// means changing it where it is read as well.
		newFriendSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// uploadSetting returns as soon as its thread starts, so the local save on the
				// next line happens straight away and does not depend on the server call
				// succeeding.
				uploadSetting("newFriendsNotice",isChecked);
				SpHelper.putBoolean(getApplicationContext(), "set_config", "new_friend", isChecked);
			}
		});
		shockCallSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				uploadSetting("incomeingPhoneShake",isChecked);
				SpHelper.putBoolean(getApplicationContext(), "set_config", "vibration_call_in", isChecked);
			}
		});
		shockMessageSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				uploadSetting("newMessageShake",isChecked);
				SpHelper.putBoolean(getApplicationContext(), "set_config", "vibration_new_message", isChecked);
			}
		});
		voiceCallSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				uploadSetting("incomingPhoneBells",isChecked);
				SpHelper.putBoolean(getApplicationContext(), "set_config", "sound_call_in", isChecked);
			}
		});
		voiceMessageSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				uploadSetting("newMessageBells",isChecked);
				SpHelper.putBoolean(getApplicationContext(), "set_config", "sound_new_message", isChecked);
			}
		});
		showPreviewSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				uploadSetting("showPreview",isChecked);
				SpHelper.putBoolean(getApplicationContext(), "set_config", "show_preview", isChecked);
			}
		});
		newMessageSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				uploadSetting("newMessageNotice",isChecked);
				SpHelper.putBoolean(getApplicationContext(), "set_config", "new_message", isChecked);
			}
		});

	}

	/**
	 * Starts one thread for each toggle and runs SettingRequest.setUserSetting there, keeping
	 * network work off the UI thread. The returned value is only logged, so a failed upload leaves
	 * the local value saved anyway.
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
