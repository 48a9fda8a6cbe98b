/*
 * Shows the privacy policy in a WebView. It reuses the welcome layout, binds its WebView in
 * initViews, then loads the fixed policy address in initBaseData.
 */
package cn.com.jallatec.xiaoka.set;

import android.os.Bundle;
import android.webkit.WebView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;

public class YinActivity extends BaseActivity {

    private WebView webView;
    String policyUrl = "http://m.vendor.example/app/privacypolicy.html";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Same layout as the welcome screen, so the WebView id looked up below comes from that
        // layout.
        setContentView(R.layout.activity_welcome);
        setTitle2("隐私政策");

        initViews();
    }

    private void initViews() {
        webView = (WebView)findViewById(R.id.wv_wel);

        initBaseData();
    }

    private void initBaseData() {
        webView.loadUrl(policyUrl);
    }
}
