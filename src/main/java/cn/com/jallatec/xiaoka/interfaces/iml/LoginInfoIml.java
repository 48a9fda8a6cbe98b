/*
 * Keeps the login flag and login id in two fields and returns each exactly as last set; before any
 * setter is called they are false and null.
 */
package cn.com.jallatec.xiaoka.interfaces.iml;

import cn.com.jallatec.xiaoka.interfaces.ILoginInfo;

public class LoginInfoIml implements ILoginInfo {

	private boolean isLogin;

	private String loginId;

	@Override
	public boolean isLogin() {
		return isLogin;
	}

	@Override
	public String getLoginId() {
		return loginId;
	}

	@Override
	public void setLogin(boolean login) {
		isLogin = login;
	}

	@Override
	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

}
