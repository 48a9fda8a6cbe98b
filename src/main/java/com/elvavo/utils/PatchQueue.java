/*
 * Runs patches one at a time on a background worker, in the order they were enqueued. enqueue
 * appends a patch that has a room id and starts the worker through ServiceExecutor when none is
 * running. The worker takes patches from the head of the deque, calls applyPatch and reports the
 * outcome to the patch's listener. enqueue and the worker read and write the future field under
 * the instance lock, so a patch added while the worker is deciding to exit is either picked up or
 * causes a new worker to start.
 */
package com.elvavo.utils;

import android.text.TextUtils;

import com.elvavo.ElvavoLog;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class PatchQueue {

	private final static String logTag = PatchQueue.class.getSimpleName();
	
	private static volatile PatchQueue instance = null;
	public static PatchQueue getInstance() {
		if (instance == null) {
			instance = new PatchQueue();
		}
		return instance;
	}
	
	private final LinkedBlockingDeque<Patch> queue = new LinkedBlockingDeque<Patch>();
	private Future<?> future = null;
	private final Runnable worker = new PatchWorker();
	
	/**
	 * Base class for work items: applyPatch returns false here and is meant to be overridden with
	 * the real change, patchTime defaults to the creation time, and appliedTime and patchVersion
	 * default to -1.
	 */
	public static class Patch {
		private String patchName = Patch.class.getSimpleName();
		private String roomId = null;
		private String patchContent = null;
		private long patchTime = System.currentTimeMillis();
		private long appliedTime = -1;
		private long patchVersion = -1;
		private boolean pending = false;
		private PatchListener listener = null;
		
		public String getPatchName() {
			return this.patchName;
		}

		public String getRoomId() {
			return this.roomId;
		}
		
		public void setRoomId(final String roomId) {
			this.roomId = roomId;
		}
		
		public String getPatchContent() {
			return this.patchContent;
		}

		public void setPatchContent(final String patchContent) {
			this.patchContent = patchContent;
		}

		public long getPatchTime() {
			return this.patchTime;
		}
		
		public void setPatchTime(final long patchTime) {
			this.patchTime = patchTime;
		}
		
		public long getAppliedTime() {
			return this.appliedTime;
		}
		
		public void setAppliedTime(final long appliedTime) {
			this.appliedTime = appliedTime;
		}
		
		public long getPatchVersion() {
			return this.patchVersion;
		}
		
		public void setPatchVersion(final long patchVersion) {
			this.patchVersion = patchVersion;
		}
		
		public boolean isPending() {
			return this.pending;
		}
		
		public void setPending(final boolean pending) {
			this.pending = pending;
		}
		
		public PatchListener getListener() {
			return this.listener;
		}
		
		public boolean applyPatch() {
			// to be override
			return false;
		}
	}
	
	public interface PatchListener {
		public void onPatchApplied(boolean applied, final Patch patch);
	}
	
	/**
	 * Null patches are ignored, and patches without a room id are dropped with a debug log.
	 */
	public void enqueue(final Patch aPatch) {
		if (aPatch != null) {
			if (TextUtils.isEmpty(aPatch.getRoomId())) {
				ElvavoLog.debug(logTag, "This roomId of patch is null, apply patch failure.");
			}else{
				// With Patch's inherited equals, this rejects only the same object while it is
				// still waiting; a patch already taken by the worker can be enqueued again.
				if (!queue.contains(aPatch)) {
					// Adding the patch and checking future under the same lock the worker holds
					// when it clears future means the worker either sees this patch or a new
					// worker is submitted.
					synchronized (this) {
						queue.offerLast(aPatch);
						if (future == null || future.isDone()) {
							future = ServiceExecutor.submit(worker);
						}
					}
				}else{
					ElvavoLog.debug(logTag, "This patch is already added into the update queue.");
				}
			}
			
		}
	}
	
	private class PatchWorker implements Runnable {
		
		@Override
		public void run() {
			// Exits once no patch arrives for 5 minutes or the wait is interrupted, unless a patch
			// arrived meanwhile, clearing future so the next enqueue restarts it.
			while (true) {
				Patch aPatch = null;
				try {
					aPatch = queue.pollFirst(5, TimeUnit.MINUTES);
				} catch (InterruptedException ex) {
					aPatch = null;
					ElvavoLog.errorWithThrowable(logTag, ex.toString(), ex);
				}
				
				if (aPatch == null) {
					synchronized (PatchQueue.this) {
						if (queue.isEmpty()) {
							future = null;
							break;
						}
					}
					continue;
				}
				
				boolean patchApplied = false;
				String roomId = aPatch.getRoomId();
				
				// The room id is checked again because setRoomId can clear it after enqueue, and
				// without one applyPatch is skipped and the listener is told false.
				if (!TextUtils.isEmpty(roomId)) {
					long startMillis = System.currentTimeMillis();
					ElvavoLog.debug(logTag, "Update Chat Room (Start), roomId:" + roomId + ",patchName:" + aPatch.getPatchName() + " ,patchVersion:" + aPatch.getPatchVersion() + ", patchTime:" + aPatch.getPatchTime());
					patchApplied = aPatch.applyPatch();
					ElvavoLog.debug(logTag, "Update Chat Room (End), roomId:" + roomId + ", patchApplied:" + patchApplied + ", timeSpent:" + (System.currentTimeMillis() - startMillis));
				}
				
				PatchListener listener = null;
				if ((listener = aPatch.getListener()) != null) {
					// Listener exceptions are logged so that one failing callback does not end the
					// worker.
					try {
						listener.onPatchApplied(patchApplied, aPatch);
					} catch (Exception ex2) {
						ElvavoLog.errorWithThrowable(logTag, ex2.toString(), ex2);
					}
				}
			}
		}
	}
}
