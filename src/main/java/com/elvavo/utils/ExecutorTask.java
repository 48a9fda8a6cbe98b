/*
 * Runnable base class whose helpers hand the task to ServiceExecutor's main-thread handler, its
 * general pool or its I/O pool.
 */
package com.elvavo.utils;

import java.util.concurrent.Future;

public abstract class ExecutorTask implements Runnable {

	public void post() {
		ServiceExecutor.postToMainThread(this);
	}

	public Future<?> submit() {
		return ServiceExecutor.submit(this);
	}
	
	public Future<?> submitIo() {
	    return ServiceExecutor.submitIo(this);
	}
}
