/*
 * Reports the device's connectivity by reading the active network from the system connectivity
 * service, using the context held by AppDatabase. getNetworkState maps that network to a
 * NetworkState, falling back to AirplaneMode or None when no network is active. Every query
 * returns a default (None or false) and logs an error when no context has been set.
 */
package com.elvavo.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.elvavo.ElvavoLog;
import com.elvavo.database.AppDatabase;

public class ElvavoNetworkUtil
{
	private static final String logTag = ElvavoNetworkUtil.class.getSimpleName();

	public static enum NetworkState
	{
		None,
		Wifi,
		Mobile,
		Bluetooth,
		Ethernet,
		Others,
		AirplaneMode;

		public static NetworkState fromNetworkInfo(NetworkInfo networkInfo)
		{
			// A network that exists but is not connected, for example one still connecting,
			// reports None whatever its type.
			if (!networkInfo.isConnected())
			{
				return NetworkState.None;
			}
			switch (networkInfo.getType())
			{
			case ConnectivityManager.TYPE_MOBILE:
				return NetworkState.Mobile;
			case ConnectivityManager.TYPE_WIFI:
			// WiMAX is reported as Wifi.
			case ConnectivityManager.TYPE_WIMAX:
				return NetworkState.Wifi;
			case ConnectivityManager.TYPE_BLUETOOTH:
				return NetworkState.Bluetooth;
			case ConnectivityManager.TYPE_ETHERNET:
				return NetworkState.Ethernet;
			default:
				return NetworkState.Others;
			}
		}
	}

	private static NetworkState currentState = NetworkState.None;

	public static NetworkState getNetworkState()
	{
		NetworkState state = NetworkState.None;
		Context context = AppDatabase.getContext();
		if (context == null)
		{
			ElvavoLog.error(logTag, "isWifiConnected - No Context set to the MSME");
		}
		else
		{
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// With no active network the result stays None unless airplane mode is on.
			if (activeNetwork == null)
			{
				if (isAirplaneModeOn())
				{
					state = NetworkState.AirplaneMode;
				}
			}
			else
			{
				state = NetworkState.fromNetworkInfo(activeNetwork);
			}
		}
		return state;
	}

	public static boolean isNetworkConnected()
	{
		boolean connected = false;
		Context context = AppDatabase.getContext();
		if (context == null)
		{
			ElvavoLog.error(logTag, "isWifiConnected - No Context set to the MSME");
		}
		else
		{
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// True whenever the system reports an active network; unlike getNetworkState, this
			// does not check isConnected.
			connected = activeNetwork != null;
		}
		return connected;
	}

	@SuppressLint("InlinedApi")
	public static boolean isAirplaneModeOn()
	{
		boolean airplaneMode = false;
		Context context = AppDatabase.getContext();
		if (context == null)
		{
			ElvavoLog.error(logTag, "isAirplaneModeOn - No Context set to the MSME");
		}
		else
		{
			// The setting defaults to 0 when absent, so a missing value reads as airplane mode
			// off.
			airplaneMode = Settings.System.getInt(context.getContentResolver(),
					Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		}
		return airplaneMode;
	}
}
