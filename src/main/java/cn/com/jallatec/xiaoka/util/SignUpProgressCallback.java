package cn.com.jallatec.xiaoka.util;

/**
 * Told how a sign-up started by SDKUserSignUpManager ended.
 */
public interface SignUpProgressCallback {

	void onSignUpSuccess();

	void onSignUpFailed(String message);
}
