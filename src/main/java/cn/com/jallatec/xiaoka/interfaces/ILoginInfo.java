/*
 * Login state contract: a login flag and a login id, each readable and writable.
 */
package cn.com.jallatec.xiaoka.interfaces;

public interface ILoginInfo {

	public boolean isLogin();

	public String getLoginId();

	public void setLogin(boolean login);

	public void setLoginId(String loginId);

}
