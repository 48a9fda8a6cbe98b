/*
 * Runs one background loop that takes Task objects, loaded by MessageTaskProvider, from a shared
 * queue and executes them while the current Channel is connected. setConnection is the entry
 * point. It records the channel, resets the provider delays, empties the queue, lets the provider
 * refill it, and starts the loop if none is running. The loop waits two seconds before its first
 * poll and runs tasks at least 100 ms apart. It stops once the connection is gone.
 */
package com.elvavo.connect.impl;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.Channel;
import com.elvavo.connect.task.MessageTaskProvider;
import com.elvavo.connect.task.Task;
import com.elvavo.utils.ServiceExecutor;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MessageQueueHandler {
	private static final MessageQueueHandler instance = new MessageQueueHandler();

	protected final LinkedBlockingQueue<Task> messageQueue = new LinkedBlockingQueue<>();
	private Channel connection = null;
	/**
	 * Tracks the running loop, so setConnection starts a new one only after the previous one has
	 * finished.
	 */
	private Future<?> processorFuture = null;

	private final Runnable startTask = new Runnable() {

		@Override
		public void run() {
			try {
				// The two-second wait comes before the first poll. An interrupt here ends the task
				// without processing anything.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				ElvavoLog.errorWithThrowable("Interrupted before started", e);
				return;
			}

			processQueue();
		}
	};

	private MessageQueueHandler() {
	}

	public static MessageQueueHandler getInstance() {
		return instance;
	}

	public synchronized void setConnection(Channel connection) {
		if (this.connection != null) {
			// An argument whose hashCode equals that of the stored channel counts as the same
			// channel and is not stored.
			if (this.connection.hashCode() == connection.hashCode()) {
				ElvavoLog.info("XMPP connection ready set to this handler");
			} else {
				ElvavoLog.info("Replace the existing XMPP connection for handler");
				this.connection = connection;
			}
		} else {
			ElvavoLog.info("Initialize XMPP connection for handler.");
			this.connection = connection;
		}

		resetProviderDelays();
		messageQueue.clear();
		registerQueueProviders();

		if ((processorFuture == null) || processorFuture.isDone()) {
			processorFuture = ServiceExecutor.submit(startTask);
		}
	}

	/*
	 * Processes and dequeues the queue
	 */
	private void processQueue() {
		try {
			while ((connection != null) && connection.isConnected()) {
				// Blocks until a task arrives, with an effectively unbounded timeout. A dropped
				// connection is therefore noticed only after a task has been taken.
				Task entry = messageQueue.poll(Integer.MAX_VALUE, TimeUnit.DAYS);

				if ((connection != null) && connection.isConnected()) {
					try {
						entry.execute();
					} catch (Exception e) {
						if (e instanceof InterruptedException) {
							throw (InterruptedException) e;
						}
						ElvavoLog.error("ElvavoConnect Handler, task failed: " + e.toString());
					}
				} else {
					// The task was taken but cannot run, so it goes back to the tail of the queue
					// and the loop ends.
					messageQueue.put(entry);
					break;
				}

				// Tasks run at least 100 ms apart. An exception from a task is logged and the loop
				// continues.
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			ElvavoLog.error("ElvavoConnect Handler interrupted. " + e.getMessage());
		} catch (Exception e) {
			ElvavoLog.error("ElvavoConnect Handler, caught exception: " + e.toString());
		}

		ElvavoLog.debug("ElvavoConnect Handler stopped.");
	}

	public synchronized void registerQueueProviders() {
		MessageTaskProvider.getInstance().load(messageQueue);
	}

	public void resetProviderDelays() {
		ElvavoLog.debug("resetAllProviderDelay");
		MessageTaskProvider.getInstance().reset();
	}

	public int getQueueSize() {
		return messageQueue.size();
	}
}
