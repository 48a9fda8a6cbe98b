/*
 * Shows one call's details taken from intent extras and lets the user dial the number again. The
 * name, time and phonenumber extras are shown as given; duration is a count of seconds turned into
 * a clock-style string. The dial button marks LocalCallStatusUtil as calling before starting
 * ACTION_CALL.
 */
package cn.com.jallatec.xiaoka.communicate.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.communicate.utils.LocalCallStatusUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 呼叫详情界面
 */
public class SystemCallInfoActivity extends BaseActivity {
	private ImageView imHeaderImage=null;
	private TextView tvName = null;// 联系人名字
	private TextView tvPhone = null;// 联系人手机
	private TextView tvCallTime = null;// 呼叫时间
	private TextView tvCallDuration = null;// 呼叫时长
	private Button phoneButton;
	private String userName,callTime,phoneNumber,callDuration;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_call_info);
		setTitle2("简介");
		initViews();
		initBaseData();
	}

	private void initViews() {
		imHeaderImage = (ImageView)findViewById(R.id.person_info_header);
		tvName = (TextView) findViewById(R.id.person_info_name);
		tvPhone = (TextView) findViewById(R.id.person_info_phone);
		tvCallTime = (TextView) findViewById(R.id.tv_calllog_time);
		tvCallDuration = (TextView) findViewById(R.id.tv_callout_item);
		phoneButton=(Button) findViewById(R.id.person_info_phone_button);
		phoneButton.setOnClickListener(this);
	}

	private void initBaseData() {
		userName=getIntent().getStringExtra("name");
		callTime=getIntent().getStringExtra("time");
		phoneNumber=getIntent().getStringExtra("phonenumber");
		callDuration=getIntent().getStringExtra("duration");
		tvName.setText(userName);
		tvCallTime.setText(callTime);
		tvPhone.setText(phoneNumber);

		Date mDate = new Date();
		// The duration extra must be a whole number of seconds; Long.parseLong throws on a null or
		// non-numeric value.
		long timelong = Long.parseLong(callDuration) * 1000;
		mDate.setTime(timelong);

		// The duration is formatted as a time since the epoch in UTC, showing minutes and seconds,
		// prefixed with the hours when there are any. For example, 125 becomes "02:05".
		SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Hours are added separately because "mm:ss" wraps every hour. For 3725 seconds, 3725000 /
		// 3600000 = 1, shown as "1:02:05".
		long hours = timelong / 3600000;
		tvCallDuration.setText((hours > 0 ? hours + ":" : "") + sdf.format(mDate));

	}

	@Override
	public void onClick(View v) {
		// The base class handles each click first; only the phone button is handled here.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.person_info_phone_button :
			// The calling flag is set before the dialer starts.
			LocalCallStatusUtil.getInstance().setCalling(true);
			Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + phoneNumber));
			startActivity(intent);
			break;
		}
		
	}



}
