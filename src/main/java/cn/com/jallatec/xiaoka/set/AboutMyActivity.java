/*
 * Shows the About screen: the app version text and four rows that each open their own screen. All
 * five views send clicks to the shared onClick, which starts the matching activity. Clicks on the
 * version text go through checkDebugLogSwitch instead. When RapidRepeatDetector reports a rapid
 * run of clicks there, it turns on the app's log setting in AppConfig. It only ever turns logging
 * on.
 */
package cn.com.jallatec.xiaoka.set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.callback.AppConfig;
import cn.com.jallatec.xiaoka.util.DeviceInfoUtil;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.RapidRepeatDetector;
import cn.com.jallatec.xiaoka.util.StringUtil;

public class AboutMyActivity extends BaseActivity {
    /**
     * 版本号连续点击检测，用于打开debug log
     */
    RapidRepeatDetector debugSwitch;
    /**
     * Receives both the version label and the clicks that can enable logging.
     */
    private TextView versionText;
    private RelativeLayout welcomeLayout;
    private RelativeLayout functionLayout;
    private RelativeLayout termsLayout;
    private RelativeLayout privacyLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutmy);
        setTitle2("关于");
        // initViews finds the views and then calls initBaseData, which attaches listeners to them,
        // so the views are never null when listeners are set.
        initViews();
    }

    private void initViews() {
        versionText = (TextView) findViewById(R.id.PackageInfo);
        welcomeLayout = (RelativeLayout) findViewById(R.id.rl_welcome);
        functionLayout = (RelativeLayout) findViewById(R.id.rl_gongneng);
        termsLayout = (RelativeLayout) findViewById(R.id.rl_tiaokuan);
        privacyLayout = (RelativeLayout) findViewById(R.id.rl_yinsi);
        
        initBaseData();
    }

    private void initBaseData() {
        // The activity itself is the listener; onClick first forwards to BaseActivity and then
        // dispatches on the view id.
        welcomeLayout.setOnClickListener(this);
        functionLayout.setOnClickListener(this);
        termsLayout.setOnClickListener(this);
        privacyLayout.setOnClickListener(this);
        // Clicks on the version text feed the debug-log switch in checkDebugLogSwitch.
        versionText.setOnClickListener(this);
        String versionName = DeviceInfoUtil.getAppVersionName(this);
        LogUtils.debug("versionName=" + versionName);
        // An empty version name leaves the layout's default text in place instead of showing just
        // the prefix.
        if (StringUtil.isNotEmpty(versionName) && versionText != null) {
            versionText.setText("小咖" + versionName);
        }
        // Clicks reaching checkDebugLogSwitch before this detector exists are ignored by its null
        // check.
        debugSwitch = new RapidRepeatDetector(7);
    }

    @Override
    public void onClick(View v) {
        // BaseActivity gets every click first, so any handling it does still runs for these views.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.PackageInfo:
                checkDebugLogSwitch();
                break;
            case R.id.rl_welcome:
            	// intent is declared in this case and reused by the later cases, which is legal
            	// because a switch body is one scope. The later cases assign it before use.
            	Intent intent = new Intent(AboutMyActivity.this, WelComeActivity.class);
            	startActivity(intent);
                break;
            case R.id.rl_gongneng:
            	intent = new Intent(AboutMyActivity.this, GongActivity.class);
            	startActivity(intent);
            	break;
            case R.id.rl_tiaokuan:
            	intent = new Intent(AboutMyActivity.this, TiaoActivity.class);
            	startActivity(intent);
            	break;
            case R.id.rl_yinsi:
            	intent = new Intent(AboutMyActivity.this, YinActivity.class);
            	startActivity(intent);
            	break;
        }
    }


    /**
     * Each click on the version text is counted by the detector, created with 7. Only when
     * isRapidRepeat returns true is the log setting checked.
     */
    private void checkDebugLogSwitch() {
        //设置Debug log开关
        if (debugSwitch != null && debugSwitch.isRapidRepeat()) {
            // Logging is enabled only when it is off, so further rapid runs after that change
            // nothing. Nothing here turns logging back off.
            if (!AppConfig.getInstance().getAppInfo().isLogEnabled()) {
            	//设置Log开关
                AppConfig.getInstance().getAppInfo().setLogEnabled(true);
                LogUtils.debug("Log is Open");
            }
        }
    }

}
