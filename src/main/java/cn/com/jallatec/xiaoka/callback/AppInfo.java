/*
 * Contract for app-wide session settings: app id, login flag, channel, app type, jid and a logging
 * switch, each exposed as a getter and setter pair.
 */
package cn.com.jallatec.xiaoka.callback;

import cn.com.jallatec.xiaoka.constant.AppTypeName;

public interface AppInfo {

	String getAppId();

	void setAppId(String appId);

	boolean isLoggedIn();

	void setLoggedIn(boolean loggedIn);

	void setChannel(String channel);

	String getChannel();

	void setAppType(AppTypeName app);
	
	AppTypeName getAppType();

	String getJid();

	void setJid(String jid);

	boolean isLogEnabled();

	void setLogEnabled(boolean enabled);
}
