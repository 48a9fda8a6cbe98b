package cn.com.jallatec.xiaoka.callback;

/**
 * Define callback interface for the result.
 */
public interface ResultCallback {

	/**
	 * Single-string result channel. Any structure is up to the caller.
	 */
	void onResult(String result);
}
