/*
 * Tracks login state across the M800 SDK and the "login_config" SharedPreferences file. A user
 * counts as logged in only when M800 reports a sign-up and login_status is "1". recordLoginSuccess
 * and recordLoginFailure write the status and id and set AppConfig's connected flag. logout clears
 * M800 data, then on a background thread tells the server and wipes login_config and the stored
 * JID.
 */
package cn.com.jallatec.xiaoka.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.jallatec.xiaoka.HomeActivity;
import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.callback.AppConfig;

import com.m800.sdk.M800SDK;

public class LoginUtil {
	
	/**
	 * Within this class it is set only by recordLoginSuccess with a non-empty mark and is not read
	 * back from preferences.
	 */
	public static String loginMark = "";
	
	public static final Class homeActivityClass = HomeActivity.class;
	
	public static boolean isLoggedIn() {
		return checkLogin(BaseApplication.getAppContext());
	}

	public static boolean checkLogin(Context context) {
		boolean isSignedUp = false;
		try {
			// Any exception counts as not signed up; isM800SignedUp already catches its own, so
			// this is a second guard.
			isSignedUp = isM800SignedUp();
		} catch (Exception e) {
			LogUtils.logError("验证m800登录出错", e);
		}
		LogUtils.debug("m800 是否登录成功：" + (isSignedUp));
		if (!isSignedUp) {
			return false;
		} else {
			// Passing null skips the account comparison, so only the stored status flag decides.
			isSignedUp = isLoginIdValid(context, null);
			LogUtils.debug("jallatec 是否登录成功：" + (isSignedUp) );
		}
		return isSignedUp;
	}
	
	/**
	 * 判断当前登录方式是否正确
	 * @param loginId 传入loginId值，若为null表示不校验
	 */
	public static boolean isLoginIdValid(Context context, String loginId) {
		String isLogin = PrefsObjectHelper.getString(context,"login_config", "login_status");
		boolean isSignedUp = false;
		if ("1".equals(isLogin)) {
			isSignedUp = true;
		}
		
		// A mismatch forces false even when the status is "1": stored "a" with loginId "b" gives
		// false; a null or empty loginId skips this check.
		if (StringUtil.isNotEmpty(loginId)) {
			String lastLoginId = PrefsObjectHelper.getString(context,"login_config", "login_id");
			if (!loginId.equals(lastLoginId)) {
				LogUtils.error("登录账号不一致，传入loginId="+loginId + ", 本地记录loginId=" + lastLoginId);
				isSignedUp = false;
			}
		}
		
		return isSignedUp;
	}
	
	public static boolean isM800SignedUp() {
		boolean isM800SignedUp = false;
		try {
			M800SDK m800SDK = M800SDK.getInstance();
			// A null SDK instance, or an exception, leaves the result false.
			if (m800SDK != null) {
				isM800SignedUp = m800SDK.hasUserSignedUp();
			}
		} catch (Exception e2) {
			LogUtils.logError("M800检查用户是否登录出错", e2);
		}
		return isM800SignedUp;
	}
	
	public static void logout() {
		String loginUserJID = null;
		try {
			M800SDK m800SDK = M800SDK.getInstance();
			// The JID is read before clearM800Data runs, so the id sent to the server is captured
			// first; a failure leaves it null and it is passed on as null.
			loginUserJID = m800SDK.getUserJID();
		} catch (Exception e2) {}
		// 服务端用户注销
		try {
			clearM800Data();
			clearUserCache(BaseApplication.getAppContext(), loginUserJID);
		} catch (Exception e) {}
	}
	
	/**
	 * 清除保留在本地的用户数据记录。
	 * @param context
	 * @param loginId
	 */
	public static void clearUserCache(Context context, final String loginId) {
		try {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The server logout completes before the local record is cleared;
					// clearUserCache returns before either step finishes.
					UserRequest.logoutUser(loginId);
					LoginUtil.clearLoginRecord();
				}
			}).start();
		} catch (Exception e) {
		}
	}
	
	/**
	 * M800用户注销
	 */
	public static void clearM800Data() {
		try {
			M800SDK m800SDK = M800SDK.getInstance();
			m800SDK.getManagement().clearAllUserData();
		} catch (Exception e) {
			LogUtils.logError("M800登出错误", e);
		}
	}
	
	/**
	 * 登录成功记录登录用户名。
	 * @param context
	 * @param loginId 用户名
	 */
	public static void recordLoginSuccess(Context context, String loginId, String mark) {
		LogUtils.info("登录操作]用户id:"+ loginId + ", mark=" + mark);
		
		SharedPreferences preferences = context.getSharedPreferences("login_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("login_status","1");
		// An empty loginId keeps the previously stored login_id.
		if (StringUtil.isNotEmpty(loginId)) {
			edit.putString("login_id", loginId);
		}
		if (StringUtil.isNotEmpty(mark)) {
			edit.putString("mark", mark);
			loginMark = mark;
		}
		// commit writes synchronously, so a checkLogin made right after sees status "1".
		edit.commit();
		AppConfig.getInstance().getNetworkInfo().setConnected(true);
	}

	/**
	 * 登录失败记录到本地
	 * @param context
	 * @param loginId
	 */
	public static void recordLoginFailure(Context context, String loginId) {
		LogUtils.info("[LoginUtil.loginFailRecord] 登录名loginId="+ loginId);
		SharedPreferences preferences = context.getSharedPreferences("login_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor  edit = preferences.edit();
		// Writing "0" makes isLoginIdValid return false until the next successful login.
		edit.putString("login_status","0");
		if (StringUtil.isNotEmpty(loginId)) {
			edit.putString("login_id", loginId);
		}
		edit.commit();
		AppConfig.getInstance().getNetworkInfo().setConnected(false);
	}
	
	public static void clearLoginRecord() {
		SharedPreferences preferences = BaseApplication.getAppContext().getSharedPreferences("login_config", Context.MODE_PRIVATE);
		SharedPreferences.Editor  edit = preferences.edit();
		// Removes status, id and mark together, so checkLogin returns false afterwards.
		edit.clear();
		edit.commit();
		AppConfig.getInstance().getNetworkInfo().setConnected(false);
		// the logged-out user's JID, which JallatecSign sends as GUID with every request
		AppConfig.getInstance().getAppInfo().setJid(null);
	}
	
	public static String getLoginId() {
		return SpHelper.getString2(BaseApplication.getAppContext(), "login_config", "login_id");
	}
}
