/*
 * Shows the terms of use page by loading a fixed web address into the shared welcome layout's
 * WebView.
 */
package cn.com.jallatec.xiaoka.set;

import android.os.Bundle;
import android.webkit.WebView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;

/**
 * 条款展示页面
 */
public class TiaoActivity extends BaseActivity {

    private WebView webView;
    /**
     * Loaded once in onCreate; this screen reuses the activity_welcome layout and its wv_wel view,
     * as GongActivity does.
     */
    String termsUrl = "http://m.vendor.example/app/provision.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        setTitle2("使用条款");
        initViews();

    }

    private void initViews() {
        webView = (WebView) findViewById(R.id.wv_wel);
        // Called only after webView has been found, because it loads the terms address into that
        // view.
        initBaseData();
    }

    /**
     * 展示信息
     */
    private void initBaseData() {
        webView.loadUrl(termsUrl);
    }

}
