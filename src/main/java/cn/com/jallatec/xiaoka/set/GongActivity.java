/*
 * Shows the feature introduction page by loading a fixed web address into a WebView.
 */
package cn.com.jallatec.xiaoka.set;

import android.os.Bundle;
import android.webkit.WebView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;

/**
 * 功能介紹
 */
public class GongActivity extends BaseActivity {

	private WebView webView;
	/**
	 * The URL is loaded once, when the screen is created.
	 */
	String introUrl = "http://m.vendor.example/app/introduce.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		setTitle2("功能介绍");
		initViews();


	}

	private void initViews() {
		webView = (WebView) findViewById(R.id.wv_wel);
		// Runs only after webView has been found, since it loads into that view.
		initBaseData();
	}

	/**
	 * 展示信息
	 */
	private void initBaseData() {
		webView.loadUrl(introUrl);
	}

}
