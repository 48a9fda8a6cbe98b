/*
 * Reads screen size and density from the context's resources and converts dp to pixels.
 */
package cn.com.jallatec.xiaoka.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen sizes and dp to pixel conversion.
 */
public class DisplayUtil {

	public static int dip2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds instead of truncating. At density 1.5, 3 dp gives 4.5
		// + 0.5 = 5, and 10 dp gives 15.5, cast to 15.
		return (int) (dp * density + 0.5f);
	}

	public static int dpToPx(Context context, float dp) {
		// Gives the same result as dip2px.
		return dip2px(context, dp);
	}

	public static int getScreenWidth(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.widthPixels;
	}

	public static int getScreenHeight(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return metrics.heightPixels;
	}

	/**
	 * The system's status_bar_height dimension, or 0 when it has none.
	 */
	public static int getStatusBarHeight(Context context) {
		// Looked up by name in the platform's resources, so no compile-time id is needed; an id of
		// 0 means the resource was not found.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
	}
}
