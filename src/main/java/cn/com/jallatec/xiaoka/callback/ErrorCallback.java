package cn.com.jallatec.xiaoka.callback;

/**
 * Define callback interface for ErrorCallback
 */
public interface ErrorCallback extends ResultCallback {

	/**
	 * Implementers must handle both outcomes, because this interface also inherits onResult.
	 */
	void onError(String error);
}
