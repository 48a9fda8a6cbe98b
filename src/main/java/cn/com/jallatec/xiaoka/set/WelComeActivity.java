/*
 * Displays a web page. onCreate sets the layout and title, initViews binds the WebView, and
 * initBaseData loads the fixed welcome address. The view lookup must come before the load, or
 * loadUrl would run on a null field.
 */
package cn.com.jallatec.xiaoka.set;

import android.os.Bundle;
import android.webkit.WebView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;

public class WelComeActivity extends BaseActivity {
    private WebView webView;
    private String welcomeUrl = "http://m.vendor.example/app/welcome.html";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        setTitle2("欢迎页");


        initViews();
    }
    private void initViews() {
        webView = (WebView)findViewById(R.id.wv_wel);

        initBaseData();
    }

    private void initBaseData() {
        webView.loadUrl(welcomeUrl);
    }
}
