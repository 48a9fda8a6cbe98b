/*
 * Shows the details of one music egg, named by the "eggid" and "eggmark" intent extras. onCreate
 * builds the views and then starts a worker thread that queries the server. The worker passes the
 * result map to messageHandler, which fills in the title, artist, cover and a descriptive date
 * line. The same map is kept in eggData, so tapping the item can start playing the egg's audio
 * once the data has arrived.
 */
package cn.com.jallatec.xiaoka.communicate.my;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.callback.Lifecycle;
import cn.com.jallatec.xiaoka.domain.EggList.Egginfo;
import cn.com.jallatec.xiaoka.domain.UserInfoDTO;
import cn.com.jallatec.xiaoka.music.constant.PlayerConstant;
import cn.com.jallatec.xiaoka.music.domain.AudioBean;
import cn.com.jallatec.xiaoka.music.playback.PlayServiceHelper;
import cn.com.jallatec.xiaoka.music.utils.PlayController;
import cn.com.jallatec.xiaoka.music.view.PlaySearchActivity;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.ServerRequests;
import cn.com.jallatec.xiaoka.util.StringUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.Map;

public class MusicEggDetailsActivity extends BaseActivity {
	private TextView dateView;
	private TextView musicNameView;
	private TextView singerNameView;
	private ImageView musicIconView;
	RelativeLayout itemLayout;
	String eggId;
	Egginfo eggInfo;
	UserInfoDTO userInfo;
	/**
	 * Picks the wording of the date line: "1" describes an egg the user came across and "0" one
	 * the user placed. Any other value leaves the date view at its layout default.
	 */
	String eggMark;
	String year;
	String month;
	String day;
	String userName;
	String address;
	/**
	 * Written on the worker thread and read by the click listener on the UI thread. It stays null
	 * until the query returns.
	 */
	Map<String, Object> eggData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		eggMark = intent.getStringExtra("eggmark");
		eggId = intent.getStringExtra("eggid");
		LogUtils.debug("[MusicEggDetailsActivity.eggid]" + eggId);
		initViews();
		loadEggDetails();
	}

	private void initViews() {
		// The content view is set here, before the findViewById calls that depend on it.
		setContentView(R.layout.activity_music_egg_details);
		setTitle2("彩蛋详情");
		dateView = (TextView) findViewById(R.id.tv_bury_egg_date);
		musicNameView = (TextView) findViewById(R.id.tv_music_name);
		singerNameView = (TextView) findViewById(R.id.tv_music_singer);
		musicIconView = (ImageView) findViewById(R.id.iv_music_icon);
		itemLayout = (RelativeLayout) findViewById(R.id.rl_item);

	}

	/**
	 * The query runs on a worker thread and its result reaches the views through messageHandler.
	 * If the query throws, the exception is logged, no message is sent, and the views keep
	 * their layout defaults.
	 */
	private void loadEggDetails() {
		Thread getThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The same map is stored in eggData and also sent to the handler, because the
					// click listener reads the field while the handler reads the message.
					eggData = ServerRequests.queryMyCommitEggs(eggId, eggMark);
					Message msg = new Message();
					msg.obj = eggData;
					msg.what = 1;
					messageHandler.sendMessage(msg); // 向Handler发送消息,更新UI
				} catch (Exception ex) {
					LogUtils.logError("查询彩蛋详情失败", ex);
				}
			}
		});
		getThread.start();
		// 播放当前彩蛋的音乐
		itemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (eggData == null) {
					LogUtils.error("positionEgg == null");
				} else {
					final AudioBean audio = (AudioBean) eggData
							.get("eggplayinfo");
					if (audio == null) {
						return;
					}
					// Playback needs a non-empty audio id and a running play service; otherwise
					// the tap is ignored silently.
					if (!StringUtil.isNotEmpty(audio.aid)) {
						return;
					}
					if (PlayServiceHelper.getAudioPlayService() == null) {
						return;
					}
					// Starting playback and opening the player screen both happen inside the
					// Lifecycle passed to checkNetworkBeforePlay, so neither runs unless that
					// callback's start is called.
					checkNetworkBeforePlay(new Lifecycle() {
						@Override
						public void start() {
							Intent intent = new Intent(BaseApplication
									.getAppContext(), PlaySearchActivity.class);
							PlayController.getInstance().startPlay(audio,
									PlayerConstant.PlayType.SEARCH);
							startActivity(intent);
						}
					});
				}

			}
		});
	}

	/**
	 * The handler is created in a field initializer during construction, so it binds to the main
	 * thread's looper and may update views. It ignores msg.what and treats any non-null obj as the
	 * result map.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Map<String, Object> map = (Map<String, Object>) msg.obj;
			if (map != null) {
				try {
					AudioBean audio = (AudioBean) map.get("eggplayinfo");
					eggInfo = (Egginfo) map.get("egginfo");
					userInfo = (UserInfoDTO) map.get("UserInfoDTO");
					if (eggInfo != null) {
						String date = eggInfo.getSubtime();
						// For a value shaped like yyyy-MM-dd, the ranges 0–4, 5–7 and 8–10 give
						// the year, month and day. A shorter string throws here, and the catch
						// below leaves the views from this point on unchanged.
						year = date.substring(0, 4);
						month = date.substring(5, 7);
						day = date.substring(8, 10);
						address = eggInfo.getFulladdress();
						LogUtils.debug("MusicEggDetailsActivity.eggtype"
								+ eggInfo.getFulladdress());
					}
					if (audio != null) {
						musicNameView.setText(audio.title);
						LogUtils.debug("[MusicEggDetailsActivity.title]"
								+ audio.title);
						singerNameView.setText(audio.artist);
						LogUtils.debug("[MusicEggDetailsActivity.artist]"
								+ audio.artist);
						String iconUrl = audio.cover;
						if (iconUrl != null) {
							Glide.with(MusicEggDetailsActivity.this)
									.load(iconUrl).placeholder(R.mipmap.moren)
									.error(R.mipmap.moren)
									.into(new SimpleTarget<GlideDrawable>() {
										@Override
										public void onResourceReady(
												GlideDrawable resource,
												GlideAnimation<? super GlideDrawable> animation) {
											// The icon view changes only when the image is ready.
											musicIconView
													.setImageDrawable(resource);

										}
									});
						}

					}
					if (userInfo != null) {
						userName = userInfo.getUsername();
					}
					// A null eggMark throws here and is caught below. With mark "1", an empty
					// address gives the unknown-place wording, with the user-name fallback. An
					// address with no user name gives the unknown-user wording. Otherwise both the
					// address and the name appear.
					if (eggMark.equals("1")) {
						if (address == null || address.equals("")) {
							dateView.setText(year + "年" + month + "月" + day
									+ "日" + "在未知地点碰到"
									+ ((userName == null || userName.equals("")) ? "未知网友" : userName)
									+ "的彩蛋");
						} else if (address != null
								&& !address.equals("")
								&& (userName == null || userName.equals(""))) {
							dateView.setText(year + "年" + month + "月" + day
									+ "日" + "在" + address + "碰到未知网友的彩蛋");
						} else {
							dateView.setText(year + "年" + month + "月" + day
									+ "日" + "在" + address + "碰到" + userName
									+ "的彩蛋");
						}
					} else if (eggMark.equals("0")) {
						LogUtils.debug("MusicEggDetailsActivity.eggtype"
								+ eggInfo.getFulladdress());
						// The address text is set first and then replaced when the address is
						// empty. If eggInfo is null, this call throws and the catch leaves the
						// date view unchanged.
						dateView.setText(year + "年" + month + "月" + day + "日"
								+ "在" + eggInfo.getFulladdress() + "投放的彩蛋");
						if (address == null || address.equals("")) {
							dateView.setText(year + "年" + month + "月" + day
									+ "日" + "在未知地点投放的彩蛋");
						}
					}
				} catch (Exception ex) {
					// Any failure while filling in the views lands here. Views set before the
					// failure keep their new values.
					LogUtils.logError("彩蛋详情赋值为空", ex);
				}

			}

		}
	};

}
