/*
 * An empty Activity that adds nothing to the platform Activity class.
 */
package cn.com.jallatec.xiaoka.pay.wxapi;

import android.app.Activity;

public class WXPayEntryActivity extends Activity {
}
