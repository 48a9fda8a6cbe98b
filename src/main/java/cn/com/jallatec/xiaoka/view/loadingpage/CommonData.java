/*
 * Static holders for a current Context and the screen width and height, shared across classes.
 */
package cn.com.jallatec.xiaoka.view.loadingpage;

import android.content.Context;

public class CommonData {

	public static Context mNowContext;
	public static int ScreenWidth;
	public static int ScreenHeight;
}
