/*
 * The settings hub lists rows that open the sub-screens for places, voice, general, privacy,
 * notifications, password, complaints and about, plus a row for the app market. It binds to
 * AppM800Service while it lives and registers a rate listener with the SDK. On resume it rechecks
 * the login state; that state shows or hides the password row and switches the last row between
 * logging in and logging out. Logging out clears the saved country code, logs out and clears the
 * service's chat notifications on a background thread, with a loading indicator shown on the UI
 * thread.
 */
package cn.com.jallatec.xiaoka.set;

import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.communicate.service.AppM800Service;
import cn.com.jallatec.xiaoka.communicate.view.MLoginActivity;
import cn.com.jallatec.xiaoka.communicate.view.MessageHelper;
import cn.com.jallatec.xiaoka.dialog.ConfirmDialog;
import cn.com.jallatec.xiaoka.util.HeadImageFastBlur;
import cn.com.jallatec.xiaoka.util.LoginUtil;
import cn.com.jallatec.xiaoka.util.MarketUtil;
import cn.com.jallatec.xiaoka.util.PrefsObjectHelper;
import cn.com.jallatec.xiaoka.util.SpHelper;

import com.m800.sdk.M800SDK;
import com.m800.sdk.rate.IM800RateManager;

/**
 * 有關我的=>設置頁面
 */
public class MysettingActivity extends BaseActivity implements DialogInterface.OnDismissListener{
	private RelativeLayout navigationLayout;
	private RelativeLayout scheduleLayout;
	private RelativeLayout currencyLayout;
	private RelativeLayout privacyLayout;
	private RelativeLayout informLayout;
	private RelativeLayout changePwdLayout;
	private RelativeLayout marketLayout;
	private RelativeLayout complaintsLayout;
	private RelativeLayout aboutMyLayout;
	private MessageHelper messageToast;
	private RelativeLayout logoutLayout;
	private TextView loginTextView;
	/**
	 * Refreshed on every onResume; it gates the password row and decides whether the logout row
	 * logs out or opens the login screen.
	 */
	private boolean isLoggedIn = false;
	/**
	 * Set by serviceConnection once the bind completes and set back to null on disconnect, so it
	 * can be null at any time, including just after onCreate.
	 */
	private AppM800Service appService;
	TextView languageTextView;
	String languageName;
	IM800RateManager rateManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mypage_setting);
		messageToast = MessageHelper.getInstance();
		setTitle2("设置");
		// The bind made here is released in onDestroy with unbindService, using the same
		// serviceConnection.
		bindService(new Intent(this, AppM800Service.class), serviceConnection, Service
				.BIND_AUTO_CREATE);
		rateManager = M800SDK.getInstance().getRateManager();
		// The listener added here is removed in onDestroy before rateManager is set to null.
		rateManager.addListener(rateListener);
		informLayout = (RelativeLayout) findViewById(R.id.mypage_setting_inform);//消息通知
		privacyLayout = (RelativeLayout) findViewById(R.id.mypage_setting_privacy);//隐私设置
		currencyLayout = (RelativeLayout) findViewById(R.id.rl_currency);//通用设置
		scheduleLayout = (RelativeLayout) findViewById(R.id.mypage_setting_schedule);
		loginTextView = (TextView) findViewById(R.id.tv_setting_login);//退出登陆
		logoutLayout = (RelativeLayout) findViewById(R.id.layout_logout);//退出登陆
		aboutMyLayout = (RelativeLayout) findViewById(R.id.auto_aboutmy);//关于
		changePwdLayout = (RelativeLayout) findViewById(R.id.mypage_setting_uppwd);//修改密码
		navigationLayout = (RelativeLayout) findViewById(R.id.rl_navigation); //常用地点
		complaintsLayout = (RelativeLayout) findViewById(R.id.auto_complaints); //意见投诉
		marketLayout = (RelativeLayout) findViewById(R.id.rl_android_market);//应用市场

		complaintsLayout.setOnClickListener(this);
		logoutLayout.setOnClickListener(this);
		aboutMyLayout.setOnClickListener(this);
		navigationLayout.setOnClickListener(this);
		marketLayout.setOnClickListener(this);
		scheduleLayout.setOnClickListener(this);
		currencyLayout.setOnClickListener(this);
		privacyLayout.setOnClickListener(this);
		informLayout.setOnClickListener(this);
		changePwdLayout.setOnClickListener(this);

	}

	@Override
	protected void onStart() {
		super.onStart();
		languageName = PrefsObjectHelper.getString(getApplicationContext(), "m800_language", "name");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on each resume so that a login finished in MLoginActivity shows up when the user
		// returns.
		isLoggedIn = LoginUtil.checkLogin(this);
		if (isLoggedIn) {
			changePwdLayout.setVisibility(View.VISIBLE);
		} else {
			changePwdLayout.setVisibility(View.GONE);
		}
		if (isLoggedIn) {
			loginTextView.setText("退出");
		} else {
			loginTextView.setText("登录");
		}
	}

	private IM800RateManager.RateListener rateListener = new IM800RateManager.RateListener() {
		@Override
		public void onRateTableUpdated(IM800RateManager rateManager) {

		}
	};

	@Override
	protected void onDestroy() {
		// The listener must be removed while rateManager is still set, because the next line sets
		// it to null.
		rateManager.removeListener(rateListener);
		rateManager = null;
		super.onDestroy();
		unbindService(serviceConnection);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.rl_navigation:
				Intent navigationIntent = new Intent(MysettingActivity.this, MyPlaceActivity.class);
				startActivity(navigationIntent);
				break;
			case R.id.mypage_setting_schedule:
				Intent scheduleIntent = new Intent(MysettingActivity.this, VoiceSettingActivity.class);
				startActivity(scheduleIntent);
				break;
			case R.id.rl_currency:
				Intent currencyIntent = new Intent(MysettingActivity.this, CurrencyActivity.class);
				startActivity(currencyIntent);
				break;
			case R.id.mypage_setting_privacy:
				Intent privacyIntent = new Intent(MysettingActivity.this, MyPagePrivacy.class);
				startActivity(privacyIntent);
				break;
			case R.id.mypage_setting_inform:
				Intent informIntent = new Intent(MysettingActivity.this, MyPageInform.class);
				startActivity(informIntent);
				break;
			case R.id.mypage_setting_uppwd:
				// The password row is hidden when the user is logged out, and this check stops it
				// from opening even if a click gets through.
				if (isLoggedIn) {
					Intent upPwdintent = new Intent(MysettingActivity.this, ChangePwdActivity.class);
					startActivity(upPwdintent);
				}
				break;
			case R.id.rl_android_market:
				MarketUtil marketUtil = new MarketUtil();
				Intent intent = marketUtil.getMarketIntent(this);
				// The market intent is started only if something can handle it. Starting an intent
				// with no handler would throw ActivityNotFoundException.
				if (!marketUtil.isUnresolvable(this, intent)) {
					startActivity(intent);
				}
				break;
			case R.id.auto_complaints:
				Intent complaintsIntent = new Intent(MysettingActivity.this, ComplaintsActivity.class);
				startActivity(complaintsIntent);
				break;
			case R.id.auto_aboutmy:
				Intent myIntent = new Intent(MysettingActivity.this, AboutMyActivity.class);
				startActivity(myIntent);
				break;
			case R.id.layout_logout:
				// A logged-in user gets a confirm dialog; the first button only closes it, and the
				// second runs the logout.
				if (isLoggedIn) {
					final ConfirmDialog dialog = new ConfirmDialog();
					dialog.showDialog(MysettingActivity.this,"您确定要退出登录？","取消","确定",new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dialog.dismiss();
						}
					},new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dialog.dismiss();
							//退出登录的时候 删除掉location 信息(所在国家)
							SpHelper.putString(getApplicationContext(),"sp","countycode","");
							// Logout and clearing the notifications run on a background thread.
							// Showing and hiding the loading view are posted back with
							// runOnUiThread, because views may only be touched on the UI thread.
							new Thread(new Runnable() {

								@Override
								public void run() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											showLoading();
										}
									});
									LoginUtil.logout();
									// Reads appService into a local once, so the null check and
									// the four clear calls use the same object even if the
									// connection drops meanwhile.
									AppM800Service service = appService;
									if (service != null) {
										service.clearChatRoomList();
										service.clearChatMessageNotification();
										service.clearAddContactRequestNotification();
										service.clearNewContactNotification();
									}
									// Set on the background thread, while onResume also rereads
									// the login state from LoginUtil.
									isLoggedIn = false;

									//清掉模糊头像文件
									HeadImageFastBlur.clearFastBlurImgFile();

									runOnUiThread(new Runnable() {

										@Override
										public void run() {
											hideLoading();

											messageToast.showMessage(MysettingActivity.this,
													(ViewGroup) findViewById(R.id.message_layout),
													"退出成功!");

										}
									});

								}
							}).start();
							// Runs on the UI thread right after the thread starts, so the label
							// says log in before the background logout has finished.
							loginTextView.setText("登录");
						}
					});
				} else {
					// A logged-out user is sent to the login screen; onResume then updates the
					// labels when they return.
					Intent loginintent = new Intent(this, MLoginActivity.class);
					startActivity(loginintent);
				}
				break;
		}
	}


	/**
	 * Keeps appService in step with the bind: it is filled through the service's LocalBinder on
	 * connect and set to null on disconnect.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			appService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			appService = ((AppM800Service.LocalBinder) service).getService();
		}
	};



	@Override
	public void onDismiss(DialogInterface dialog) {

		languageName = PrefsObjectHelper.getString(getApplicationContext(), "m800_language", "name");
		// the language view is never bound in this screen
		if (languageTextView != null) {
			languageTextView.setText("" + languageName);
		}
	}

}
