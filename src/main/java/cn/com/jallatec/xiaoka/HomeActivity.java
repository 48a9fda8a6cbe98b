package cn.com.jallatec.xiaoka;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.base.BaseDrawLayoutActivity;
import cn.com.jallatec.xiaoka.base.ResultCallback;
import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.communicate.service.AppM800Service;
import cn.com.jallatec.xiaoka.communicate.utils.ChatHistoryApi;
import cn.com.jallatec.xiaoka.communicate.utils.FriendListUtil;
import cn.com.jallatec.xiaoka.communicate.view.CommunicationActivity;
import cn.com.jallatec.xiaoka.communicate.view.HomeAiChatActivity;
import cn.com.jallatec.xiaoka.constant.PermissionConstants;
import cn.com.jallatec.xiaoka.dialog.TwoButtonDialog;
import cn.com.jallatec.xiaoka.domain.CationList;
import cn.com.jallatec.xiaoka.domain.OrderBean;
import cn.com.jallatec.xiaoka.domain.PermissionCheck;
import cn.com.jallatec.xiaoka.domain.VersionBean;
import cn.com.jallatec.xiaoka.iflytek.BroadcastService;
import cn.com.jallatec.xiaoka.iflytek.IflytekManager;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderHandler;
import cn.com.jallatec.xiaoka.iflytek.IflytekOrderView;
import cn.com.jallatec.xiaoka.iflytek.VoiceCommandMap;
import cn.com.jallatec.xiaoka.iflytek.VoiceConfig;
import cn.com.jallatec.xiaoka.iflytek.hot.CustemHot;
import cn.com.jallatec.xiaoka.iflytek.hot.HotWordUploader;
import cn.com.jallatec.xiaoka.library.okhttp.FileTransfer;
import cn.com.jallatec.xiaoka.map.activity.NaviActivity;
import cn.com.jallatec.xiaoka.map.activity.PlaceChooseActivity;
import cn.com.jallatec.xiaoka.music.service.AppAudioManager;
import cn.com.jallatec.xiaoka.music.view.MusicRadioActivity;
import cn.com.jallatec.xiaoka.slide.SlideDirectionManager;
import cn.com.jallatec.xiaoka.util.DeviceInfoUtil;
import cn.com.jallatec.xiaoka.util.DisplayUtil;
import cn.com.jallatec.xiaoka.util.FirstInstallUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.NetworkUtil;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.util.UserRequest;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.AMapNaviPath;
import com.google.gson.Gson;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.WakeuperResult;
import com.m800.sdk.contact.IM800Contact;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Home screen and global wake-word listener. A left swipe anywhere opens music radio, the tiles
 * open each feature, and a wake-up result starts voice input the same way the voice button does.
 */
public class HomeActivity extends BaseDrawLayoutActivity implements IflytekManager.WakeupCallback {

	/**
	 * 语音按钮
	 */
	private ImageView xiaokaIcon;
	/**
	 *音乐电台
	 */
	private LinearLayout musicLayout;
	/**
	 * 高德地图
	 */
	private LinearLayout mapLayout;
	/**
	 * 通讯
	 */
	private LinearLayout callLayout;
	/**
	 * wifi连接
	 */
	private LinearLayout wifiLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_home);

		initTitle();
		initViews();

		loadUserInfo();

		disableSlideRight();
		VoiceConfig.setAppContext(getApplicationContext());
		onRefreshClick();
		FirstInstallUtil.checkFirstInstall();
		// Speaks what other screens queue (the assistant's answers); stopped in onDestroy.
		startService(new Intent(this, BroadcastService.class));
	}

	@Override
	public void onBackPressed() {
		// Back sends the user to the launcher instead of finishing, so this screen stays alive
		// with its wake-up listener and service binding.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		startActivity(intent);
	}

	float touchStartX, touchStartY;
	boolean isSlideLeft = false;

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Swipes are detected here rather than in a view listener, so they count even when they
		// start over a child view. Taps and other gestures still reach the children through the
		// super call.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchStartX = ev.getX();
			touchStartY = ev.getY();
			// Reset on every new gesture, so a swipe from an earlier touch cannot open music on a
			// later tap.
			isSlideLeft = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float currentX = ev.getX();
			float currentY = ev.getY();
			float spanX = currentX - touchStartX;
			float spanY = currentY - touchStartY;
			// A swipe counts as left only when the horizontal move beats the vertical one and
			// passes slideStep leftward. For example, with a step of 100 px, moving from x=500 to
			// x=380 while y changes by 30 sets the flag.
			if (Math.abs(spanX) > Math.abs(spanY)) {
				if (spanX < -SlideDirectionManager.slideStep) {
					LogUtils.debug("[HomeActivity.dispatchTouchEvent] isSlideLeft=true");
					isSlideLeft = true;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			LogUtils.debug("isDrawerOpen=" + drawerOpen + ", isSlideLeft=" + isSlideLeft);
			if (!drawerOpen && isSlideLeft) {
				Intent intent = new Intent(HomeActivity.this, MusicRadioActivity.class);
				startActivity(intent);
				isSlideLeft = false;
				// Returning true swallows the ACTION_UP, so the child that got the ACTION_DOWN
				// never completes a click. A swipe that ends on a tile opens only music. Nothing
				// happens while the drawer is open.
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean reloadChatList;

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			reloadChatList = intent.getBooleanExtra("reloadChatList", false);
		}

		// The bound service reloads the chat room list once connected. serviceBound lets onDestroy
		// unbind only after a bind has been made.
		Intent i = new Intent(this, AppM800Service.class);
		this.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		serviceBound = true;

		super.onNewIntent(intent);
	}

	/**
	 * Requests every non-empty permission in PermissionConstants in one batch; nothing is
	 * requested if all entries are empty. A phone-state grant starts the version check, and a
	 * contacts grant starts the contact uploads.
	 */
	private void onRefreshClick() {
		List<PermissionCheck> permissionChecks = new ArrayList<PermissionCheck>();
		for (int i = 0; i < PermissionConstants.permissions.length; i++) {
			String permission = PermissionConstants.permissions[i];
			if (StringUtil.isNotEmpty(permission)) {
				final PermissionCheck check = new PermissionCheck(permission);
				if ("android.permission.READ_PHONE_STATE".equals(permission)) {
					check.permissionGrantResult = new cn.com.jallatec.xiaoka.callback.ResultCallback() {

						@Override
						public void onResult(String permission) {
							LogUtils.debug("获取到READ_PHONE_STATE权限，执行软件更新和考拉初始化 deviceId=" + DeviceInfoUtil.getDeviceId(BaseApplication.getAppContext()) + ", JallatecConfig deviceId=" + AppConfig.getInstance().getAppInfo().getAppId());
							LogUtils.debug("JallatecConfig deviceId=" + AppConfig.getInstance().getAppInfo().getAppId());
							checkVersion();
						}
					};
				}
				if ("android.permission.READ_CONTACTS".equals(permission)) {
					check.permissionGrantResult = new cn.com.jallatec.xiaoka.callback.ResultCallback() {

						@Override
						public void onResult(String permission) {
							BaseApplication.getAppContext();
							LogUtils.debug("获取到READ_CONTACTS权限，执行上传通讯录" + "JallatecConfig deviceId=" + AppConfig.getInstance().getAppInfo().getAppId());
							// Both uploads do network and contact work, so they run off the main
							// thread.
							new Thread(new Runnable() {

								@Override
								public void run() {
									ChatHistoryApi.uploadContacts();
									uploadContacts();// 上传联系人给讯飞
								}
							}).start();

						}
					};
				}
				permissionChecks.add(check);
			}
		}
		if (permissionChecks.size() > 0) {
			requestPermissions(permissionChecks);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtils.debug("HomeActivity onResume ");
		// Done on every resume, not once in onCreate, so the voice singletons are pointed at this
		// instance each time home returns to the front.
		IflytekOrderView.onRosterUpdated().setActivity((Activity) this);
		IflytekManager.getInstance().init(this);
		IflytekOrderHandler.getInstance().setActivity(this);

		AppAudioManager.getInstance().setTtsMedia(AppAudioManager.AudioType.BROADCAST, IflytekManager.getInstance());
		AppAudioManager.getInstance().setNavigationMedia(AppAudioManager.AudioType.NAVIGATION, IflytekManager.getInstance());
		// Wake-up starts only after microphone permission is granted.
		requestPermission(new PermissionCheck("android.permission.RECORD_AUDIO", new cn.com.jallatec.xiaoka.callback.ResultCallback() {

			@Override
			public void onResult(String permission) {
				IflytekManager.getInstance().startWakeup(HomeActivity.this, getClass().getSimpleName());
			}

		}));
	}

	private VersionBean latestVersion;
	private int notificationId = 12;// 通知ID

	/**
	 * 提示有新版本
	 */
	private void initTopBar() {
		// Needs latestVersion set by updateHandler. On Wi-Fi the download starts right after
		// confirming; on any other network a second dialog warns about mobile data first.
		new TwoButtonDialog().show(this, "新版本", "检测到有新版本:" + latestVersion.version + ",是否升级", "取消", "确认", new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (NetworkUtil.isWifi(getApplicationContext())) { // 如果是wifi环境，直接下载
					stopRate();
				} else {
					// 如果不是wifi环境，弹框提示是否用流量下载
					new TwoButtonDialog().show(HomeActivity.this, "非Wifi", "您当前用的是移动流量,可能会产生资费,是否继续下载", "取消", "确认", new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							stopRate();
						}
					});

				}

			}
		});
	}

	private int lastDownloadProgress = 0;

	/**
	 * 准备下载
	 */
	private void stopRate() {
		// Waits for the storage permission, shows a progress notification, then downloads into the
		// cache dir as "yuntu" + version + ".apk". For example, version 2.3 gives yuntu2.3.apk.
		requestPermission(new PermissionCheck("android.permission.READ_EXTERNAL_STORAGE", new cn.com.jallatec.xiaoka.callback.ResultCallback() {

			@Override
			public void onResult(String permission) {
				int notifyID = notificationId;
				NotificationCompat.Builder builder = new NotificationCompat.Builder(HomeActivity.this);
				builder.setSmallIcon(R.drawable.ic_launcher);
				builder.setTicker("开始下载...");
				builder.setAutoCancel(true);
				builder.setPriority(2);

				final RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_progress);
				views.setProgressBar(R.id.down_progress, 100, 0, false);

				final Notification notification = builder.build();
				// bigContentView is only set from API 16 (Jelly Bean) on, so the expanded view
				// uses the same progress layout.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					notification.bigContentView = views;
				}
				notification.contentView = views;
				final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				notificationManager.notify(notifyID, notification);
				String downloadUrl = latestVersion.resourcePath;
				FileTransfer.getInstance().downloadFile(downloadUrl, getCacheDir(), "yuntu" + latestVersion.version + ".apk", new FileTransfer.DownloadListener() {

					@Override
					public void onSuccess(File file) {
						// 使用Intent隐式启动apk安装文件
						installApk(file);
					}

					@Override
					public void onProgress(long currentSize, long totalSize, long extra) {
						LogUtils.info("[版本检测]进度:" + currentSize + "%");
						// currentSize is used as a percentage from 0 to 100, matching the bar max
						// of 100. The notification is re-posted only when the percentage changes,
						// not on every callback.
						if (lastDownloadProgress != currentSize) {
							views.setProgressBar(R.id.down_progress, 100, (int) currentSize, false);
							views.setTextViewText(R.id.down_tv, "下载中:" + currentSize + " %");
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								notification.bigContentView = views;
							}
							notification.contentView = views;
							notificationManager.notify(notificationId, notification);
						}
						lastDownloadProgress = (int) currentSize;
					}

					@Override
					public void onFailure(Exception e) {
					}
				});
			}
		}));
	}

	private void loadUserInfo() {

	}

	private void initViews() {

		xiaokaIcon = (ImageView) findViewById(R.id.iv_xiaoka);
		
		musicLayout = (LinearLayout) findViewById(R.id.ll_home_music);
		mapLayout = (LinearLayout) findViewById(R.id.ll_home_map);
		callLayout = (LinearLayout) findViewById(R.id.ll_home_call);
		wifiLayout = (LinearLayout) findViewById(R.id.ll_home_wifi);

		musicLayout.setOnClickListener(this);
		mapLayout.setOnClickListener(this);
		callLayout.setOnClickListener(this);
		wifiLayout.setOnClickListener(this);
		xiaokaIcon.setOnClickListener(this);
	}

	/**
	 * 加载标题
	 */
	private void initTitle() {
		ViewGroup titleParentLayout = (ViewGroup) findViewById(R.id.title_parentlayout);
		if (titleParentLayout != null) {
			View menuButton = titleParentLayout.findViewById(R.id.menuButton);
			if (menuButton != null) {
				initMenuButton(menuButton);
				LogUtils.debug("cn.com.jallatec.xiaoka.HomeActivity.initTitle view=" + menuButton + ", " + menuButton.getBackground());
			}

			// From KitKat on, the title is pushed below the status bar by adding its height to the
			// layout's own top margin, e.g. 10 + 24 = 34 px. Left, right and bottom margins become
			// 0.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
				ViewGroup.LayoutParams layoutParams = titleParentLayout.getLayoutParams();
				int statusBarHeight = DisplayUtil.getStatusBarHeight(this);
				if (layoutParams != null && layoutParams instanceof ViewGroup.MarginLayoutParams) {
					int originalMarginTop = ((ViewGroup.MarginLayoutParams) layoutParams).topMargin;
					LogUtils.debug("originalMarginTop=" + originalMarginTop);
					((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, originalMarginTop + statusBarHeight, 0, 0);
				}
			}
		}
	}

	/**
	 * 安装下载的apk
	 */
	private void installApk(File file) {
		// A downloaded file is handed to the installer only if its package name and signatures
		// match this app. Otherwise it is deleted.
		if (!isSignedLikeThisApp(file)) {
			LogUtils.info("[版本检测]安装包签名或包名与当前应用不一致,取消安装");
			file.delete();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri apkUri = Uri.fromFile(file);
		// From Android 7 the installer takes a content URI, so it can also read a file in the cache
		// dir that FileTransfer falls back on; older installers take only file URIs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * 校验安装包的包名和签名与当前应用一致
	 */
	private boolean isSignedLikeThisApp(File file) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0 || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			LogUtils.logException(e);
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		IflytekManager.getInstance().stopWakeup();
		stopService(new Intent(this, BroadcastService.class));

		// Unbinds only after onNewIntent has bound; unbinding without a bind would throw.
		if (serviceBound) {
			unbindService(serviceConnection);
		}
	}

	@Override
	public void onError2(SpeechError error) {
		LogUtils.info("[全局Ivm]唤醒失败,错误信息:" + error.toString());
	}

	@Override
	public void onResult2(WakeuperResult result) {
		LogUtils.info("[全局Ivm]唤醒成功");
		startVoiceInput();
	}

	/**
	 * 检查版本
	 */
	private void checkVersion() {
		// The version request runs on a worker thread. Only status "1" with non-empty data is
		// parsed. The result reaches the UI only through updateHandler, and any parsing error is
		// just logged.
		new Thread() {
			@Override
			public void run() {
				super.run();
				String version = DeviceInfoUtil.getAppVersionName(HomeActivity.this);
				Map result = UserRequest.checkAppVersion(version, "1");
				if (result != null) {
					try {
						if ("1".equals(result.get("status"))) {
							String dataStr = result.get("data").toString();
							if (dataStr != null && !"".equals(dataStr)) {

								VersionBean versionBean = new Gson().fromJson(dataStr, VersionBean.class);

								Message message = Message.obtain();
								// Must match the case in updateHandler, or the result is silently
								// dropped.
								message.what = 0x1001;
								message.obj = versionBean;
								updateHandler.sendMessage(message);
							}
						}
					} catch (Exception e) {
						LogUtils.logException(e);
					}
				}
			}

		}.start();
	}

	/**
	 * Created during construction on the main thread, so handleMessage, and with it the dialog,
	 * runs on the UI thread.
	 */
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0x1001:
				if (msg.obj != null) {
					latestVersion = (VersionBean) msg.obj;
					if (latestVersion != null) {
						initTopBar();
					}
				}
				break;
			}
		}
	};

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.ll_home_music:
			Intent intent = new Intent(HomeActivity.this, MusicRadioActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_home_call:
			intent = new Intent(getApplicationContext(), CommunicationActivity.class);
			startActivity(intent);
			break;
		case R.id.ll_home_map:
			// After the location grant, NaviActivity is resumed only when the stored flag says a
			// navigation exists and the navigator still has a path. Otherwise the flag is cleared
			// and place choice starts over. If no navigator instance is returned, nothing opens.
			requestPermission(new PermissionCheck("android.permission.ACCESS_FINE_LOCATION", new cn.com.jallatec.xiaoka.callback.ResultCallback() {

				@Override
				public void onResult(String permission) {
					AMapNavi aMapNavi = AMapNavi.getInstance(getApplicationContext());
					LogUtils.debug("aMapNavi=" + aMapNavi);

					if (aMapNavi != null) {
						AMapNaviPath naviPath = aMapNavi.getNaviPath();
						if (SpHelper.getBoolean2(getApplicationContext(), "map_navi", "navi_exist", false) && naviPath != null) {
							Intent intent = new Intent(getApplicationContext(), NaviActivity.class);
							startActivity(intent);
						} else {
							SpHelper.putBoolean(getApplicationContext(), "map_navi", "navi_exist", false);
							Intent intent = new Intent(getApplicationContext(), PlaceChooseActivity.class);
							startActivity(intent);
						}
					}
				}
			}));
			break;
		case R.id.ll_home_wifi:
			intent = new Intent(getApplicationContext(), HomeWifiActivity.class);
			startActivity(intent);
			break;
		case R.id.iv_xiaoka:
			startVoiceInput();
			break;
		case R.id.iv_close:
			finish();
			break;
		case R.id.iv_start_ai:
			startActivity(new Intent(this, HomeAiChatActivity.class));
			break;
		}
	}

	private AppM800Service m800Service;
	private boolean serviceBound;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast works only because the service is bound in the same process and returns its
			// LocalBinder.
			m800Service = ((AppM800Service.LocalBinder) binder).getService();
			m800Service.reloadChatRoomList();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			m800Service = null;
		}
	};

	/**
	 * 上传联系人给讯飞
	 */
	private void uploadContacts() {
		// Uploads one JSON of three word groups: M800 contacts, system contacts and hard-to-say
		// commands. Any failure is logged and nothing is uploaded.
		FriendListUtil.getJallatecFriendList(true, new ResultCallback<List<IM800Contact>>() {

			@Override
			public void onResult(List<IM800Contact> m800Contacts) {
				try {
					CustemHot custemHot = new CustemHot();// 自定义热词
					String[] names;
					names = new String[m800Contacts.size()];
					// M800 联系人
					if (m800Contacts != null) {
						for (int i = 0; i < m800Contacts.size(); i++) {
							if (m800Contacts.get(i) != null && m800Contacts.get(i).getUserProfile() != null && m800Contacts.get(i).getUserProfile().getName() != null) {
								names[i] = m800Contacts.get(i).getUserProfile().getName();
							} else {
								// A placeholder keeps one entry per contact, so there are no null
								// words in the array.
								names[i] = "****";
							}
						}
						CustemHot.Userword mark = new CustemHot.Userword();// 标签
						mark.name = "jallatec_constact"; // 给语音配置的值
						mark.words = names;
						custemHot.userword.add(mark);
					}

					// 系统通讯录
					List<CationList> lists = FriendListUtil.getLocalContact();
					String[] systemContactNames = new String[lists.size()];
					if (lists != null) {
						for (int i = 0; i < lists.size(); i++) {
							String s = lists.get(i).getName();
							systemContactNames[i] = s != null ? s : "****";
						}
						CustemHot.Userword userword = new CustemHot.Userword();// 标签
						userword.name = "system_constact"; // 给语音配置的值
						userword.words = systemContactNames;
						custemHot.userword.add(userword);
					}
					// 难得说出的词
					CustemHot.Userword userword = new CustemHot.Userword();// 标签
					userword.name = "rarely"; // 给语音配置的值

					List<String> rarely = new ArrayList<String>();
					// Command names come from the command map keys, followed by fixed phrases.
					// Duplicates are not removed.
					Map<OrderBean, Integer> orders = VoiceCommandMap.commandCodes;
					if (orders != null) {
						Set<OrderBean> allOrders = orders.keySet();
						for (OrderBean bean : allOrders) {
							rarely.add(bean.name);
						}
					}
					rarely.addAll(Arrays.asList("云途", "静音", "取消静音", "静音取消", "撤销静音", "静音撤销", "拨号键盘页", "电台页", "附近的歌", "尾页", "最后一页", "切到", "收藏的歌", "听收藏的歌",
							"上一页", "下一页", "停止导航", "附近的歌曲界面", "搜索附近的歌曲界面", "搜附近的歌曲界面", "回到通话", "附近的歌界面"));

					String[] arrays = new String[rarely.size()];
					for (int i = 0; i < rarely.size(); i++) {
						arrays[i] = rarely.get(i);
					}
					userword.words = arrays;
					custemHot.userword.add(userword);
					String json = new Gson().toJson(custemHot);
					// 上传联系人到讯飞
					HotWordUploader uploader = new HotWordUploader();
					uploader.uploadHotWords(json, "userword");
				} catch (Exception e) {
					LogUtils.logException(e);
				}
			}
		});
	}
}
