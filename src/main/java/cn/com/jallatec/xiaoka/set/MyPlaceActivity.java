/*
 * Shows the saved home and company quick addresses. Tapping either row asks for fine location
 * permission. Once the request calls back, the row opens SettingPlaceActivity with a "flag" extra
 * saying which address to set. The addresses are reread every time the screen resumes, so a value
 * saved in that screen shows up on return.
 */
package cn.com.jallatec.xiaoka.set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.callback.ResultCallback;
import cn.com.jallatec.xiaoka.domain.PermissionCheck;
import cn.com.jallatec.xiaoka.map.activity.SettingPlaceActivity;
import cn.com.jallatec.xiaoka.util.SpHelper;
import cn.com.jallatec.xiaoka.util.StringUtil;

/**
 * 有關我的=>快捷地點頁面
 */
public class MyPlaceActivity extends BaseActivity{
	private RelativeLayout homeLayout;
	private RelativeLayout companyLayout;
	private TextView homeTextView;
	private TextView companyTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_place);
		setTitle2("快捷地点");
		initViews();



	}
	private void initViews() {
		companyTextView = (TextView) findViewById(R.id.tv_company);
		homeTextView = (TextView) findViewById(R.id.tv_home);
		homeLayout = (RelativeLayout) findViewById(R.id.rl_home);
		companyLayout = (RelativeLayout) findViewById(R.id.rl_company);
		// Passing this as the click listener relies on BaseActivity, since this class declares no
		// listener interface and overrides onClick below.
		homeLayout.setOnClickListener(this);
		companyLayout.setOnClickListener(this);
	}
	@Override
	public void onClick(final View view) {
		super.onClick(view);
		requestPermission(new PermissionCheck("android.permission.ACCESS_FINE_LOCATION", new ResultCallback() {
			@Override
			public void onResult(String result) {
				Intent intent;
				switch (view.getId()) {

					case R.id.rl_home:
						intent = new Intent(MyPlaceActivity.this, SettingPlaceActivity.class);
						// The "flag" extra tells SettingPlaceActivity which address to edit:
						// "gohome" for home, "gocompany" for the company.
						intent.putExtra("flag", "gohome");
						startActivity(intent);
						break;
					case R.id.rl_company:
						intent = new Intent(MyPlaceActivity.this, SettingPlaceActivity.class);
						intent.putExtra("flag", "gocompany");
						startActivity(intent);
						break;

				}
			}
		}));

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both addresses come from the "quick_address" store under homeAddr and companyAddr.
		String home = SpHelper.getString2(this, "quick_address", "homeAddr");
		String company = SpHelper.getString2(this, "quick_address", "companyAddr");
		// An empty or missing address leaves the text view as it was, so the layout's default text
		// stays until an address is saved.
		if (!StringUtil.isEmpty(home)) {
			homeTextView.setText(home);
		}
		if (!StringUtil.isEmpty(company)) {
			companyTextView.setText(company);
		}
	}
}
