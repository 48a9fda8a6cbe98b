/*
 * Runs a radar-style search screen that spins a radar animation, loads the user's own avatar, and
 * then queries nearby users from the last known location on a background thread. The avatars are
 * revealed one at a time, with pauses between them. After the reveal, the worker posts a message
 * to the main-thread handler. The handler checks the network and the result, replaces the play
 * list with the recommended user's songs and opens the play screen. The worker and the main thread
 * share isSearching and radarList. Pause and back clear both and drop pending messages, and
 * onResume restarts a stopped search.
 */
package cn.com.jallatec.xiaoka.music.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.ResultCallback;
import cn.com.jallatec.xiaoka.callback.Lifecycle;
import cn.com.jallatec.xiaoka.communicate.constant.M800Keys;
import cn.com.jallatec.xiaoka.communicate.utils.UserProfileFetcher;
import cn.com.jallatec.xiaoka.iflytek.BroadcastPhrases;
import cn.com.jallatec.xiaoka.map.service.LocationServiceProvider;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.domain.RadarList;
import cn.com.jallatec.xiaoka.music.playback.PlayServiceHelper;
import cn.com.jallatec.xiaoka.music.utils.PlayController;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.LoginUtil;
import cn.com.jallatec.xiaoka.util.NetworkUtil;
import cn.com.jallatec.xiaoka.util.ServerRequests;
import cn.com.jallatec.xiaoka.util.StringUtil;
import cn.com.jallatec.xiaoka.view.custom.RoundImageViewByXfermode;

import com.amap.api.location.AMapLocation;
import com.bumptech.glide.Glide;

import java.util.List;
import java.util.Random;

public class RadarSearchActivity extends BaseActivity {

	private RoundImageViewByXfermode[] avatarViews;
	private Animation radarAnimation;
	private RoundImageViewByXfermode headImage;
	private ImageView radarView;

	/**
	 * Volatile because the main thread writes it (back, pause, resume) while the search thread
	 * reads it; false stops the worker before it posts a result message.
	 */
	private volatile boolean isSearching = true;// 是否在搜索好友

	/**
	 * Written by the search thread and nulled on back or pause. hasRadarResult must pass before
	 * its nested fields are read.
	 */
	RadarList radarList = null;// 搜索结果
	/**
	 * Set by the worker from the search result, used to keep the same person out of the nearby
	 * slots, and passed to the play screen in the intent.
	 */
	RadarList.UserInfoDTO recommendUser;// 推荐人

	/** 跳转次数 **/
	int launchCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 语音提示
		BroadcastPhrases.speak(BroadcastPhrases.randomPhrase(4611));

		// Layout and view lookups must come first, because the search thread uses headImage and
		// avatarViews as soon as it starts.
		initBaseData();// 赋值
		searchNearbyUsers();// 获取网络数据

		// 语音提示
		BroadcastPhrases.speak(BroadcastPhrases.randomPhrase(4614));
	}

	private void initBaseData() {
		setContentView(R.layout.activity_radar_search);
		findAvatarViews();

		adjustTopMargin((ViewGroup) findViewById(R.id.title_close));
		// 旋转雷达布局
		radarView = (ImageView) findViewById(R.id.rv_search);
		// 用于用户获取到自己的头像
		headImage = (RoundImageViewByXfermode) findViewById(R.id.myHeadImg);
		// 旋转动画
		radarAnimation = AnimationUtils.loadAnimation(RadarSearchActivity.this, R.anim.radar_rotate_anim);
		// A linear interpolator keeps the rotation at a constant speed instead of easing at the
		// start and end of each turn.
		LinearInterpolator lin = new LinearInterpolator();
		radarAnimation.setInterpolator(lin);
		// 開始旋轉
		radarView.startAnimation(radarAnimation);
		View view = findViewById(R.id.img_back);
		LogUtils.debug("btnBack=" + view);
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Stopping the search before finishing keeps the worker from posting a play
				// message for a closing screen.
				isSearching = false;
				finish();
			}
		});

	}

	/**
	 * 查找雷达上的10个头像控件（user_avatar1 ~ user_avatar10）
	 */
	private void findAvatarViews() {
			// Ten slots: slot 0 holds the recommended user and slots 1 to 9 hold nearby users. A
			// slot can be null if its id is not found, which the reveal loop checks.
			avatarViews = new RoundImageViewByXfermode[10];
			for (int i = 0; i < avatarViews.length; i++) {
				avatarViews[i] = (RoundImageViewByXfermode) findViewById(this.getResources().getIdentifier("user_avatar" + (i + 1), "id", this.getPackageName()));

				LogUtils.debug("searchUserImg[" + i + "]=" + avatarViews[i]);
			}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// On back key down, the search stops, the result is dropped and queued handler messages
		// are removed, so nothing plays or finishes afterwards; the key is still passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			isSearching = false;
			// 清空结果
			if (radarList != null)
			{
				radarList = null;
			}

			// 移除消息
			handler.removeCallbacksAndMessages(null);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Same cleanup as back; onResume uses the false flag to start a fresh search.
		isSearching = false;
		// 清空结果
		if (radarList != null)
		{
			radarList = null;
		}

		// 移除消息
		handler.removeCallbacksAndMessages(null);

	}

	/**
	 * 根据当前位置搜索附近用户，并依次显示推荐人和其他用户的头像
	 */
	private void searchNearbyUsers()
	{
		// Without a network only a toast is shown and no search thread starts.
		if (NetworkUtil.isNetworkAvailable(RadarSearchActivity.this))
		{
			// 事件处理
			new Thread() {
				@Override
				public void run()
				{
					try {
						if (LoginUtil.isLoggedIn()) {
							LogUtils.debug("已登录，获取个人头像");
							// 获取个人资料
							UserProfileFetcher.fetchUserProfile(RadarSearchActivity.this, new ResultCallback<UserProfileFetcher.UserProfileInfo>() {
								@Override
								public void onResult(UserProfileFetcher.UserProfileInfo result) {
									if (result != null) {
										LogUtils.debug("姓名=" + result.displayName);
										final String picUrl = result.avatarUrl;
										LogUtils.debug("用户头像=" + picUrl);
										if (StringUtil.isNotEmpty(picUrl)) {
											Glide.with(getApplication()).load(picUrl).placeholder(R.mipmap.leida_big)
																			.error(R.mipmap.leida_big).centerCrop().dontAnimate()
																			.into(headImage);
										} else {
											headImage.setImageResource(R.mipmap.leida_big);
										}
									}
								}
							});

						} else {
							// 没有头像，设置默认头像
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									headImage.setImageResource(R.mipmap.leida_big);
								}
							});
						}

						// 拿到当前位置
						AMapLocation mapLocation = LocationServiceProvider.getLocationService().getLastLocation();
						// A null location posts -1, and a location at exactly 0,0 is treated as
						// unset.
						if (mapLocation != null) {
							if (mapLocation.getLatitude() != 0 || mapLocation.getLongitude() != 0) {
								LogUtils.debug("Radar Activity if ");
								String latitude = String.valueOf(mapLocation.getLatitude());
								String longitude = String.valueOf(mapLocation.getLongitude());
								LogUtils.debug("RadarSearchActivity layitude = " + latitude + " longitude= " + longitude);
								// type随机5--9
								int userCount = new Random().nextInt(5) + 5;
								radarList = ServerRequests.searchRadar(longitude, latitude, userCount);


								// If the screen was stopped or is finishing, the worker returns
								// without posting any message.
								if (isSearching && !isFinishing()) {
									// 网络请求取得 附近列表数据
									if (hasRadarResult()) {
										// 获取搜索附近的音乐达人的列表，用于显示
										int size = radarList.getDatas().getSearchuserlist().size();
										LogUtils.debug("RadarSearchActivity size = " + size);

										// 优先让推荐人显示
										recommendUser = radarList.getDatas().getRecomenduser().getUserInfoDTO();
										LogUtils.debug("recomendUser userInfoDTO=" + recommendUser);
										if ( recommendUser != null && avatarViews[0] != null)
										{
											LogUtils.debug("处理头像i=0, id="
																				+ recommendUser.getAccount()
																				+ ", imgUrl="
																				+ recommendUser.getImgurl() + ", 雷达推荐人 tempHeadImg=" + avatarViews[0]);
											// 设置相应的头像
											loadAvatar(avatarViews[0], recommendUser.getImgurl());
											// Sleeping on the worker thread spaces out the reveals
											// without blocking the UI.
											Thread.sleep(500);
										}

										LogUtils.debug("getSearchuserlist=" + radarList.getDatas().getSearchuserlist());
										for (int i = 0; i < size; i++) {
											// Nearby user i goes to slot i+1, so the loop stops at
											// i = 9; a list of 12 users shows only the first 9.
											if (i + 1 >= avatarViews.length) {
												break;
											}
											RoundImageViewByXfermode tempHeadImg = avatarViews[i + 1];
											RadarList.UserInfoDTO userInfoDTO = radarList.getDatas().getSearchuserlist().get(i).getUserInfoDTO();

											// Null entries, entries without an account, and the
											// recommended user (same object or same account) are
											// skipped, and their slot stays unchanged.
											if (userInfoDTO != null && userInfoDTO != recommendUser && StringUtil.isNotEmpty(userInfoDTO.getAccount())
												&& (recommendUser == null || !userInfoDTO.getAccount().equals(recommendUser.getAccount()))) {
												String url = userInfoDTO.getImgurl();
												LogUtils.debug("处理头像i=" + (i + 1) + ", id="
																					+ userInfoDTO.getAccount() + ", imgurl=" + url + ", tempHeadImg="
																					+ tempHeadImg);


												// 设置相应的头像
												if (tempHeadImg != null) {// 当前位置的头像控件存在
													// 加载头像
													loadAvatar(tempHeadImg, url);
													try {
														// An 800 ms gap between nearby reveals; an interrupt
														// just ends the wait early.
														Thread.sleep(800);
													} catch (Exception e) {
													}

												}
											}
										}
									}
								} else {
									return;
								}
								// Sent after the reveal even when hasRadarResult failed. The
								// handler checks again and toasts or finishes.
								if (isSearching) {
									handler.sendEmptyMessage(2);
								}

							}
						} else {
							LogUtils.debug("Radar Activity else ");
							// -1 makes the handler show a location-permission toast and finish.
							handler.sendEmptyMessage(-1);
						}

					} catch (Exception e) {
						// A failure is only logged; no message is posted, so the screen stays on
						// the spinning radar.
						LogUtils.logException(e);
					}

				}
			}.start();
		} else
		{
			showNoNetworkToast();
		}

	}

	/**
	 * 在主线程中加载头像并显示该头像控件
	 */
	private void loadAvatar(final RoundImageViewByXfermode avatarView, final String imgUrl) {
		// Glide and view changes must run on the main thread. An empty URL falls back to the
		// default image, and the slot is made visible either way.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (StringUtil.isNotEmpty(imgUrl)) {

					Glide.with(getApplication()).load(imgUrl)
								         .placeholder(R.mipmap.radarheadnor).error(R.mipmap.radarheadnor).centerCrop().dontAnimate()
								.into(avatarView);
				} else {
					avatarView.setImageResource(R.mipmap.radarheadnor);
				}
				avatarView.setVisibility(View.VISIBLE);

			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogUtils.debug("RadarSearchActivity onResume");
		// This only restarts when an earlier pause or back cleared isSearching. The first resume
		// after onCreate skips it because the flag starts true.
		if (!isSearching && !isFinishing()) {
			isSearching = true;
			searchNearbyUsers();
		}
	}

	/**
	 * Created during construction on the main thread, so the handler's messages run on the main
	 * looper.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case -1:
					showToast("获取当前位置失败，请开启位置权限");
					finish();
					break;
				case 2:
					// The network is checked again because time has passed since the search began.
					// With no network only a toast is shown and the screen stays.
					if (NetworkUtil.isNetworkAvailable(getApplicationContext()))
					{// 可以联网进行网络请求
						if (NetworkUtil.isWifiConnected(getApplicationContext()))
						{
							// 当前 wifi已连接
							if (hasRadarResult())
							{
								playRadarList();
							} else
							{
								showToast("没有搜索到附近的歌曲");
								finish();
							}
						} else
						{// 移动网络
							// On mobile data the play step runs through the checkNetworkBeforePlay
							// start callback. It repeats the same result check as the Wi-Fi
							// branch.
							checkNetworkBeforePlay(new Lifecycle() {
								@Override
								public void start() {//不再提示，继续播放
									if (hasRadarResult())
									{
										playRadarList();
									} else
									{
										showToast("没有搜索到附近的歌曲");
										finish();
									}
								}
							});
						}
					} else
					{
						showNoNetworkToast();
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * 搜索结果中是否有推荐人、附近用户和推荐歌曲
	 */
	public boolean hasRadarResult()
	{

		// Returns true only when the result has data, a recommended user, a non-empty nearby list
		// and a non-empty play list. A radarList cleared by pause or back gives false.
		if (radarList == null || radarList.getDatas() == null || radarList.getDatas().getRecomenduser() == null
				|| radarList.getDatas().getSearchuserlist() == null
				|| radarList.getDatas().getSearchuserlist().size() == 0
				|| radarList.getDatas().getRecomenduser().getPlaylist() == null
				|| radarList.getDatas().getRecomenduser().getPlaylist().size() == 0)
		{
			return false;
		}

		return true;
	}

	private void playRadarList() {
		// Only incremented and logged here.
		launchCount++;
		LogUtils.debug("RadarSearchActivity i "+launchCount);
		List<AudioBean> audios = null;
		// getDatas is not checked here. Callers only reach this after hasRadarResult returned
		// true.
		if (radarList != null) {
			audios = radarList.getDatas().getRecomenduser().getPlaylist();
		}

		// The intent asks the play screen to open its detail view at position 0, and it carries
		// the recommended user's profile.
		Intent intent = new Intent(RadarSearchActivity.this, PlaySearchActivity.class);
		intent.setAction("cn.com.jallatec.xiaoka.music.service.audioplay.ACTION_PLAY_BUTTON");
		intent.putExtra("openPlayDetail", true);
		intent.putExtra("positionPlay", 0);
		intent.putExtra(M800Keys.USER_PROFILE_KEY, recommendUser);
		// The play list is replaced with RADAR type before play is requested. Finishing afterwards
		// means back does not return to the radar.
		if (!isFinishing()) {
			PlayServiceHelper.getAudioPlayService().replacePlayList(audios, PlayerConstant.PlayType.RADAR);
			PlayController.getInstance().play(intent);
			startActivity(intent);
			RadarSearchActivity.this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
