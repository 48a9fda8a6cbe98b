/*
 * Batches user ids (jids) for profile queries and sends each batch through ConnectionManager from
 * a single background task. enqueue puts jids on a shared deque, HIGH priority at the front and
 * NORMAL at the back without duplicates, and submits the task through ServiceExecutor when none is
 * running. The task gathers up to 50 jids, sends one query, and waits for its own callback. It
 * spaces batches at least 3 seconds apart, then re-enqueues the batch after connection errors or
 * broadcasts a local profile-update event on success.
 */
package com.elvavo.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.connect.impl.ConnectionManager;
import com.elvavo.connect.object.ElvavoIQCallback;
import com.elvavo.database.AppDatabase;
import com.elvavo.type.ElvavoError;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class UserProfileManager {
	private final static String logTag = UserProfileManager.class.getSimpleName();
	
	private static volatile UserProfileManager instance = null;
	public static synchronized UserProfileManager getInstance() {
		if (instance == null) {
			instance = new UserProfileManager();
		}
		return instance;
	}
	
	public enum Priority {
		HIGH,
		NORMAL;
	}
	
	private final LinkedBlockingDeque<String> queue = new LinkedBlockingDeque<String>();
	private Future<?> future = null;
	private final Runnable task = new PatchUploadTask();
	
	public void enqueue(final String jid) {
		enqueue(jid, null);
	}
	
	/**
	 * A HIGH jid that is already waiting moves to the front instead of being duplicated, while a
	 * NORMAL jid that is already waiting keeps its place. The method is synchronized so that its
	 * future check pairs with the task's exit check, which takes the same lock.
	 */
	public synchronized void enqueue(final String jid, Priority priority) {
		if (!TextUtils.isEmpty(jid)) {
			if (priority == null) {
				priority = Priority.NORMAL;
			}
			
			if (Priority.HIGH == priority) {
				if (queue.contains(jid)) {
					queue.remove(jid);
				}
				queue.offerFirst(jid);
			} else {
				if (!queue.contains(jid)) {
					queue.offerLast(jid);
				}
			}
			
			if (future == null || future.isDone()) {
				future = ServiceExecutor.submit(task);
			}
		}
	}
	
	private class PatchUploadTask implements ElvavoIQCallback, Runnable {
		private int maxBatchSize = 50;
		private long minIntervalMillis = 3000;
		/**
		 * Set before the query and cleared by onSuccess or onError on the callback thread;
		 * volatile so that the polling loop in run sees the change.
		 */
		private volatile boolean updating = false;
		private List<String> pendingJids = null;
		private ElvavoError lastError = null;
		
		@Override
		public void run() {
			pendingJids = new ArrayList<String>();
			while (true) {
				updating = false;
				lastError = null;
				
				String jid = null;				
				// Blocks up to 5 minutes for the first jid, then keeps draining while more are
				// queued. When the queue runs dry below the batch limit, it sleeps 100 ms after
				// each jid so that enqueues close together join one batch. Example: two jids
				// enqueued 50 ms apart end up in one query.
				do {
					try {
						jid = queue.pollFirst(5, TimeUnit.MINUTES);						
					} catch (InterruptedException ex) {
						ElvavoLog.errorWithThrowable(logTag, ex.toString(), ex);
						jid = null;
					}
					
					if (jid != null) {
						// A jid that is enqueued again while already in the batch is not added
						// twice.
						if (!pendingJids.contains(jid)) {
							pendingJids.add(jid);
						}
						
						if (pendingJids.size() < maxBatchSize) {
							if (queue.size() == 0) {
								ElvavoLog.debug(logTag, "wait a few milliseconds");
								try {
									Thread.sleep(100);
								} catch (Exception ex2) {
									ElvavoLog.errorWithThrowable(logTag, ex2.toString(), ex2);
								}
							}
						}
					}
				} while (jid != null && queue.size() > 0 && pendingJids.size() < maxBatchSize);
				
				// Nothing arrived within 5 minutes, or the wait was interrupted: unless a jid arrived
				// meanwhile, the task ends and clears future so the next enqueue submits a new one.
				if (pendingJids.size() <= 0) {
					synchronized (UserProfileManager.this) {
						if (queue.isEmpty()) {
							future = null;
							break;
						}
					}
					continue;
				}
				
				long startMillis = System.currentTimeMillis();
				ElvavoLog.debug(logTag, "Update User Profile (Start), size:" + pendingJids.size());
				for (String aJid : pendingJids) {
					ElvavoLog.debug(logTag, "jid:" + aJid);
				}
				try {
					// send query IQ, the service will response in callback.
					updating = true;
					// The query is asynchronous, and this object gets the reply through onSuccess
					// or onError; if sending throws, the batch ends with UNKNOWN and is not
					// retried.
					ConnectionManager.getInstance().queryUserProfiles(pendingJids.toArray(new String[pendingJids.size()]), this);
				} catch (Exception ex) {
					ElvavoLog.errorWithThrowable(logTag, ex.toString(), ex);
					updating = false;
					lastError = ElvavoError.UNKNOWN;
				}
				
				if (updating) {
					// wait for result from callback thread. Keep query the updating.
					while (updating) {
						try {
							Thread.sleep(100);
						} catch (Exception ex) {
							ElvavoLog.errorWithThrowable(logTag, ex.toString(), ex);
						}
					}
				}
				
				long endMillis = System.currentTimeMillis();
				long millisSpent = endMillis - startMillis;
				
				if (lastError != null) {
					ElvavoLog.debug(logTag, "Update User Profile (End), timeSpent:" + millisSpent + ", error:" + lastError.name());
				} else {
					ElvavoLog.debug(logTag, "Update User Profile (End), timeSpent:" + millisSpent + ", success");
				}
				
				// sleep a minimum interval
				if (millisSpent < minIntervalMillis) {
					try {
						Thread.sleep(minIntervalMillis - millisSpent);
					} catch (Exception ex2) {
						ElvavoLog.errorWithThrowable(logTag, ex2.toString(), ex2);
					}
				}
				
				if (lastError != null) {
					// Only connection-related errors put the jids back, at normal priority; this
					// task has not finished, so enqueue does not submit another one. Any other
					// error drops the batch.
					switch (lastError) {
					case SDK_TIMEOUT:
					case NETWORK_NOT_AVAILABLE:
					case NOT_CONNECTED_SERVER:
						// enqueue the users, try later
						for (String aJid : pendingJids) {
							UserProfileManager.getInstance().enqueue(aJid);
						}
						break;
					default:
						break;
					}
				} else {
					// broadcast the profiles have been updated.
					Context context = AppDatabase.getContext();
					if (context != null) {
				        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.elvavo.elvavo.event.user_profile.patch_update"));
					}
				}
				// Cleared after every batch, retried ones included, because re-enqueued jids come
				// back through the queue.
				pendingJids.clear();
			}
		}
		
		@Override
		public void onSuccess(String s, ElvavoIQ iq) {
			updating = false;
		}

		@Override
		public void onError(ElvavoIQ error) {
			lastError = error.getPacketError().getElvavoError();
			updating = false;
		}
	}
}
