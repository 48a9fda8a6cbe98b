/*
 * Plain in-memory AppInfo whose fields start at fixed defaults and change only through the
 * setters; setAppType is the one setter that filters its input.
 */
package cn.com.jallatec.xiaoka.callback.impl;

import cn.com.jallatec.xiaoka.BuildConfig;
import cn.com.jallatec.xiaoka.callback.AppInfo;
import cn.com.jallatec.xiaoka.constant.AppTypeName;

/**
 * Default implementation for {@link AppInfo}
 */
public class DefaultAppInfo implements AppInfo {
	// members
	String appId;
	/**
	 * Null until setAppType receives a non-null value.
	 */
	AppTypeName appType;
	boolean loggedIn = false;
	String channel = "";
	String jid;
	/**
	 * Starts from the build's LOG_DEBUG flag, so logging follows the build type until
	 * setLogEnabled overrides it.
	 */
	boolean logEnabled = BuildConfig.LOG_DEBUG;
	@Override
	public String getAppId() {
		return appId;
	}
	@Override
	public void setAppId(String appId) {
		this.appId=appId;
	}
	@Override
	public boolean isLoggedIn() {
		return loggedIn;
	}
	@Override
	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn=loggedIn;
	}
	@Override
	public void setChannel(String channel) {
		this.channel=channel;
	}
	@Override
	public String getChannel() {
		return channel;
	}
  
	@Override
	public AppTypeName getAppType() {
		return appType;
	}

	@Override
	public void setAppType(AppTypeName appType) {
		// A null argument is ignored, so once an app type is set it cannot be cleared back to
		// null.
		if(appType!=null){
			this.appType = appType;
		}
	}

	
	@Override
	public String getJid() {
		return jid;
	}

	@Override
	public void setJid(String jid) {
		this.jid = jid;
	}

	@Override
	public boolean isLogEnabled() {
		return logEnabled;
	}

	@Override
	public void setLogEnabled(boolean enabled) {
		this.logEnabled = enabled;
	}
}
