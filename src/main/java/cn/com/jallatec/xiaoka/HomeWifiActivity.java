package cn.com.jallatec.xiaoka;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.util.DisplayUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;

/**
 * Wi-Fi page with a back button and a title bar moved below the status bar.
 */
public class HomeWifiActivity extends BaseActivity {
	/**
	 * 返回按钮
	 */
	ImageButton backButton;
	/**
	 * 头布局
	 */
	RelativeLayout titleLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_wifi);
		initBaseData();
		onRosterUpdated();
	}

	/**
	 * 初始化全局
	 */
	private void onRosterUpdated() {
		// initBaseData must run first, or backButton is still null here.
		backButton.setOnClickListener(this);

		// 动态设置标题栏上边距
		if (titleLayout != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			// Unlike HomeActivity, this replaces the layout's top margin with the status bar
			// height instead of adding to it.
			ViewGroup.LayoutParams layoutParams = titleLayout.getLayoutParams();
			int statusBarHeight = DisplayUtil.getStatusBarHeight(HomeWifiActivity.this);
			LogUtils.debug("MyInfoActivity.onCreate statusBarHeight=" + statusBarHeight + ", layoutParams=" + layoutParams);
			if (layoutParams != null && layoutParams instanceof ViewGroup.MarginLayoutParams) {
				((ViewGroup.MarginLayoutParams) layoutParams).setMargins(0, statusBarHeight, 0, 0);
				LogUtils.debug("MarginLayoutParams marginTop setted");
			}
		}
	}

	/**
	 * 初始化基础数据
	 */
	private void initBaseData() {
		backButton = (ImageButton) findViewById(R.id.menuButton);
		titleLayout = (RelativeLayout) findViewById(R.id.rl_title_myinfo);
	}
	
	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.menuButton:
			finish();
			break;
		}
	}

}
