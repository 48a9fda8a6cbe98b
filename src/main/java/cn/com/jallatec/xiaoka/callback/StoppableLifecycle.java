package cn.com.jallatec.xiaoka.callback;

/**
 * Generic interface for Lifecycle(stoppable).
 */
public interface StoppableLifecycle extends Lifecycle {

	/**
	 * Stop the object. Stop the object upon this callback returns.
	 */
	void stop();

}
