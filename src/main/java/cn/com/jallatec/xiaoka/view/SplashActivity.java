/*
 * Launches HomeActivity by class name within this package, then finishes itself so Back from the
 * home screen does not return here.
 */
package cn.com.jallatec.xiaoka.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 启动页：打开首页后结束
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent().setClassName(this, getPackageName() + ".HomeActivity"));
        finish();
    }
}
