package cn.com.jallatec.xiaoka.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Opens this app's page in an app market.
 */
public class MarketUtil {

	public Intent getMarketIntent(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * True when no installed app handles the intent.
	 */
	public boolean isUnresolvable(Context context, Intent intent) {
		return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}
}
