package cn.com.jallatec.xiaoka.callback;

/**
 * Generic interface for Lifecycle(non-stoppable)
 */
public interface Lifecycle {

	/**
	 * Start the object. Start the object upon this callback returns.
	 */
	void start();
}
