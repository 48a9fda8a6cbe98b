/*
 * Shows the add-friend screen and handles each tapped row: phone search, scanning and nearby
 * people open other activities, and back finishes. The SMS and WeChat rows both fetch invitation
 * text with UserRequest.getSmsContent on a new thread and parse it with Gson into SmsNewFriend.
 * Back on the UI thread, the SMS row opens the SMS composer and the WeChat row shares the text
 * through ShareSDK. Share results come back through the PlatformActionListener methods, which show
 * a short dialog or log.
 */
package cn.com.jallatec.xiaoka.communicate.contact;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.communicate.msg.SearchPhoneActivity;
import cn.com.jallatec.xiaoka.communicate.my.SweepActivity;
import cn.com.jallatec.xiaoka.communicate.view.NearbyActivity;
import cn.com.jallatec.xiaoka.dialog.AutoDismissDialog;
import cn.com.jallatec.xiaoka.domain.SmsNewFriend;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.UserRequest;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.google.gson.Gson;

import java.util.HashMap;

/**
 * 通讯录添加好友界面
 */
public class AddFriendActivity extends BaseActivity implements
		PlatformActionListener {
	/**
	 * initViews gives these rows and the back button this activity as click listener, so onClick
	 * picks the action from the view ID.
	 */
	private LinearLayout richScanLayout, messageFriendLayout, weixinFriendLayout,
			nearbyLayout;
	private ImageView backButton;
	private RelativeLayout phoneLayout;

	/**
	 * ShareSDK must be initialised here before the WeChat entry is used, because shareToWechat gets
	 * its platform from ShareSDK.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts_addfriend);

		setTitle2("添加朋友");

		ShareSDK.initSDK(this);
		initViews();
	}

	private void initViews() {
		phoneLayout = (RelativeLayout) findViewById(R.id.rl_phone);
		phoneLayout.setOnClickListener(this);

		backButton = (ImageView) findViewById(R.id.iv_top_back);
		backButton.setOnClickListener(this);

		richScanLayout = (LinearLayout) findViewById(R.id.add_friend_richscan);
		richScanLayout.setOnClickListener(this);

		messageFriendLayout = (LinearLayout) findViewById(R.id.add_message_friend);
		messageFriendLayout.setOnClickListener(this);

		weixinFriendLayout = (LinearLayout) findViewById(R.id.add_weixin_friend);
		weixinFriendLayout.setOnClickListener(this);

		nearbyLayout = (LinearLayout) findViewById(R.id.people_nearby);
		nearbyLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.rl_phone:
			startActivity(new Intent(AddFriendActivity.this,SearchPhoneActivity.class));
			break;
		case R.id.iv_top_back:
			finish();
			break;
		case R.id.add_friend_richscan:
			startActivity(new Intent(AddFriendActivity.this, SweepActivity.class));
			break;
		case R.id.add_message_friend:
			// The request runs on a worker thread so the UI thread is not blocked. The result
			// comes back through runOnUiThread because startActivity and view work belong on the
			// UI thread.
			new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						String result = UserRequest.getSmsContent();
						final SmsNewFriend smsNewFriend = new Gson().fromJson(result,SmsNewFriend.class);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Gson returns null for null or empty input, so a missing response
								// does nothing. Exceptions from the request or the parsing are
								// only logged.
								if(smsNewFriend!=null){
									sendSms(smsNewFriend.getContent());
								}
							}
						});
					} catch (Exception e) {
						LogUtils.logException(e);
					}
				}
				
			}).start();
			break;
		case R.id.add_weixin_friend:
			shareToWechat();
			break;
		case R.id.people_nearby:
			startActivity(new Intent(AddFriendActivity.this,NearbyActivity.class));
			break;
		}
	}

	/**
	 * Repeats the SMS row's fetch and parse, then builds a text share titled "e-Carx" with the
	 * fetched content and sends it through the WeChat platform, with this activity as listener for
	 * the outcome.
	 */
	private void shareToWechat() {
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					String result = UserRequest.getSmsContent();
					final SmsNewFriend smsNewFriend = new Gson().fromJson(result,SmsNewFriend.class);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(smsNewFriend!=null){
								LogUtils.debug("点击分享了");
					    		    Platform.ShareParams sp = new Platform.ShareParams();
					    		    sp.setShareType(Platform.SHARE_TEXT);
									sp.setTitle("e-Carx");
									sp.setText(smsNewFriend.getContent());

									Platform weixin = ShareSDK.getPlatform(getApplicationContext(),Wechat.NAME);
									weixin.setPlatformActionListener(AddFriendActivity.this);
									weixin.share(sp);
							}
						}
					});
				} catch (Exception e) {
					LogUtils.logException(e);
				}
			}
			
		}).start();
	}
	
	/**
	 * 发送短信
	 * @param msg
	 */
	private void sendSms(String msg) {  
        // An "smsto:" URI with no number opens the messaging app with the "sms_body" text filled
        // in and leaves the recipient to the user.
        Uri uri = Uri.parse("smsto:");  
        Intent sendsms_params = new Intent(Intent.ACTION_SENDTO, uri);
        sendsms_params.putExtra("sms_body", msg);     
        startActivity(sendsms_params);  
    }

	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> back) {
		// Shows a success dialog and logs. onError does the same with a failure message and logs
		// action and throwable, and onCancel only logs.
		new AutoDismissDialog(AddFriendActivity.this,"分享成功").show();
		LogUtils.info("[分享]分享成功");
	}

	@Override
	public void onError(final Platform platform, final int action, Throwable throwable) {
		new AutoDismissDialog(AddFriendActivity.this,"分享失败").show();
		LogUtils.info("[分享]分享失败,错误码:" + action + ",throwable:" + throwable);
	}

	@Override
	public void onCancel(Platform platform, int action) {
		LogUtils.debug("分享取消");
	}
}
