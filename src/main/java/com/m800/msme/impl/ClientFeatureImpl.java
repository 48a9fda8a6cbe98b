/*
 * Supplies device information to the native engine by overriding MSMEClientFeature: current IP
 * address, a numeric network state and a numeric app state. The network code comes from
 * M800NetWorkManager; the app code comes from asking ActivityManager whether this app's process is
 * foreground or visible, using the context held by the default ClientImpl. getInstance creates the
 * object lazily under a class lock.
 */
package com.m800.msme.impl;

import android.app.ActivityManager;
import android.content.Context;

import com.m800.msme.api.CommonLog;
import com.m800.msme.jni.MSMEClientFeature;

import java.util.List;

public class ClientFeatureImpl extends MSMEClientFeature {
	
	private static ClientFeatureImpl instance = null;
	
	/**
	 * Singleton method
	 */
	public synchronized static ClientFeatureImpl getInstance() {
		if (instance == null) {
			instance = new ClientFeatureImpl();
		}
		return instance;
	}

	@Override
	public String getIPAddress() {
		String currentIP = M800NetWorkManager.getCurrentIpAddress();
		CommonLog.verbose("M800ClientFeature", "getIPAddress - currentIP:" + currentIP);
		return currentIP;
	}

	@Override
	public int getNetworkState() {
		// Codes: 0 no network or airplane mode, 1 Wi-Fi or Ethernet, 2 mobile, -1 anything else. A
		// null state would throw NullPointerException at the switch.
		int netState = -1;
		
		M800NetWorkManager.NetworkState currentNetState = M800NetWorkManager.getNetworkState();
		
		CommonLog.verbose("M800ClientFeature", "getIPAddress - NetworkState:" + currentNetState);
		switch (currentNetState) {
		case AirplaneMode:
		case None:
			netState = 0;
			break;
		case Mobile:
			netState = 2;
			break;
		case Wifi:
		case Ethernet:
			netState = 1;
			break;
		default:
			netState = -1;
			break;
		}
				
		CommonLog.verbose("M800ClientFeature", "getIPAddress - getNetworkState - Exit:" + netState);
		return netState;
	}

	@Override
	public int getAppState() {
		// 0 for foreground, 2 for background; no other value is returned here.
		int appState = 0;
		
		if (this.isAppOnForeground()) {
			appState = 0;
			CommonLog.verbose("M800ClientFeature",
					"getAppState - Application state: Foreground");
		} else {
			appState = 2;
			CommonLog.verbose("M800ClientFeature",
					"getAppState - Application state: Background");
		}
		
		return appState;
	}
	
	protected boolean isAppOnForeground() {
	    boolean isForeground = false;
		// With no context the method logs an error and reports not foreground.
		Context context = ClientImpl.createDefaultInstance().getContext();
	    if(context == null) {
	    	CommonLog.error2("M800ClientFeature",
					"isAppOnForeground - No Context set to the MSME");
        } else {
    		ActivityManager activityManager = (ActivityManager) context
    				.getSystemService(Context.ACTIVITY_SERVICE);
    		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
    				.getRunningAppProcesses();
    		String packageName = context.getPackageName();
    		if (appProcesses != null) {
    			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
    				// Process names are matched to the package name ignoring case.
    				if (appProcess.processName.equalsIgnoreCase(packageName)) {
    					switch (appProcess.importance) {
						// Foreground or visible importance counts as foreground; any other
						// importance leaves the result false.
						case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
						case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
							return true;//Application state: Foreground
						default:
							break;
						}
    					// Only the first matching process is checked
    					break;
    				}
    			}
    		} else {
    			CommonLog.verbose("M800ClientFeature", "App " + packageName + " NOT running");
    		}
        }
	    
        return isForeground;
    }
}
