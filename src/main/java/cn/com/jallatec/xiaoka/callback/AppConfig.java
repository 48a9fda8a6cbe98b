/*
 * Keeps one process-wide holder of a Context and the app, user, call and network info objects.
 * Each info getter creates a default implementation when its field is null, so it never returns
 * null. A setter replaces the object that later calls see.
 */
package cn.com.jallatec.xiaoka.callback;

import android.content.Context;

import cn.com.jallatec.xiaoka.callback.impl.DefaultAppInfo;
import cn.com.jallatec.xiaoka.callback.impl.DefaultCallInfo;
import cn.com.jallatec.xiaoka.callback.impl.DefaultNetworkInfo;
import cn.com.jallatec.xiaoka.callback.impl.DefaultUserInfo;

/**
 * 设置App 配置信息
 */
public class AppConfig {
	/**
	 * Loaded only on the first getInstance call, so the single instance is built lazily and only
	 * once.
	 */
	private static class SingletonHolder {
		private static AppConfig INSTANCE = new AppConfig();
	}

	public static AppConfig getInstance() {
		return SingletonHolder.INSTANCE;
	}

	// members
	private AppInfo appInfo;
	private MusicPlayerInfo userInfo;
	private CallInfo callInfo;
	private NetworkInfo2 networkInfo;
	private Context context;

	private AppConfig() {

	}

	/**
	 * Returns null until setContext has been called.
	 */
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public AppInfo getAppInfo() {
		if (null == appInfo) {
			appInfo = new DefaultAppInfo();
		}
		return appInfo;
	}

	/**
	 * Passing null makes the next getAppInfo call build a fresh default.
	 */
	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}

	public MusicPlayerInfo getUserInfo() {
		if (null == userInfo) {
			userInfo = new DefaultUserInfo();
		}
		return userInfo;
	}

	public void setUserInfo(MusicPlayerInfo userInfo) {
		this.userInfo = userInfo;
	}

	public CallInfo getCallInfo() {
		if (null == callInfo) {
			callInfo = new DefaultCallInfo();
		}
		return callInfo;
	}

	public NetworkInfo2 getNetworkInfo() {
		if (null == networkInfo) {
			networkInfo = new DefaultNetworkInfo();
		}
		return networkInfo;
	}

	public void setNetworkInfo(NetworkInfo2 networkInfo) {
		this.networkInfo = networkInfo;
	}

}
