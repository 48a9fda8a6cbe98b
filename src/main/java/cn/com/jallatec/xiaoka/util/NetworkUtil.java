/*
 * Answers connectivity questions through the application context's ConnectivityManager and
 * WifiManager, returning false or null instead of throwing. Every connected-check variant
 * delegates to isNetworkAvailable(Context). The no-argument forms take the context from AppConfig,
 * and isWifiConnected delegates to isWifi.
 */
package cn.com.jallatec.xiaoka.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import cn.com.jallatec.xiaoka.callback.AppConfig;

/**
 * Network state from the system's ConnectivityManager.
 */
public class NetworkUtil {

	public static boolean isNetworkAvailable(Context context) {
		if (context == null) {
			return false;
		}
		try {
			// The application context is used even when an activity is passed, and a missing
			// service is treated as no network.
			ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
			// Connected means the active network exists and reports isConnected, so a network that
			// is still connecting counts as unavailable.
			return info != null && info.isConnected();
		} catch (Exception e) {
			LogUtils.error("NetworkUtil.isNetworkAvailable " + e);
			return false;
		}
	}

	/**
	 * Uses the application context kept in AppConfig.
	 */
	public static boolean isNetworkAvailable() {
		return isNetworkAvailable(AppConfig.getInstance().getContext());
	}

	public static boolean isNetworkConnected(Context context) {
		return isNetworkAvailable(context);
	}

	public static boolean isNetworkConnected() {
		return isNetworkAvailable();
	}

	public static boolean isConnected(Context context) {
		return isNetworkAvailable(context);
	}

	public static boolean isWifi(Context context) {
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		// Only an active, connected network of TYPE_WIFI counts, so a connected mobile network
		// gives false.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isWifiConnected(Context context) {
		return isWifi(context);
	}

	/**
	 * The Wi-Fi MAC address ("aa:bb:cc:dd:ee:ff"), or null when there is none.
	 */
	public static String getMacAddress(Context context) {
		try {
			// A null context throws inside the try and ends in the catch, giving null.
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager != null ? wifiManager.getConnectionInfo() : null;
			return info != null ? info.getMacAddress() : null;
		} catch (Exception e) {
			LogUtils.error("NetworkUtil.getMacAddress " + e);
			return null;
		}
	}
}
