package com.elvavo.database;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.elvavo.ElvavoLog;
import com.elvavo.utils.ServiceExecutor;

/**
 * Delivers committed record snapshots to their table's listeners on one background task, in queue
 * order.
 */
class ObjectBroadcaster {

    private static volatile ObjectBroadcaster instance = null;

    public static ObjectBroadcaster getInstance() {
        if (instance == null) {
            synchronized (ObjectBroadcaster.class) {
                if (instance == null) {
                    instance = new ObjectBroadcaster();
                }
            }
        }

        return instance;
    }

    private final LinkedBlockingQueue<DatabaseRecord> pending = new LinkedBlockingQueue<DatabaseRecord>();
    private Future<?> worker = null;

    private ObjectBroadcaster() {

    }

    private final Runnable dispatchTask = new Runnable() {
        @Override
        public void run() {
            do {
                DatabaseRecord record = null;
                try {
                    // Waits up to ten minutes for a record. On timeout or interrupt with nothing
                    // queued the task clears worker and ends, and the next enqueue starts a new one.
                    record = pending.poll(10, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    ElvavoLog.errorWithThrowable("ManagedObjectBroadcaster", e);
                }

                if (record == null) {
                    synchronized (ObjectBroadcaster.this) {
                        if (!pending.isEmpty()) {
                            continue;
                        }
                        ElvavoLog.info("processIncomingMessageTask stopped");
                        worker = null;
                        return;
                    }
                }

                notifyListeners(record);
            } while (true);
        }
    };

    private static void notifyListeners(DatabaseRecord record) {
        for (ObjectContext.ObjectListener listener : record.getTable().mListeners) {
            // A listener's failure must not end the task: the records queued behind this one
            // would wait for the next enqueue, which may never come.
            try {
                listener.onObjectChanged(record);
            } catch (RuntimeException e) {
                ElvavoLog.errorWithThrowable("ManagedObjectBroadcaster", "listener failed on " + record.getClass().getSimpleName(), e);
            }
        }
    }

    public synchronized void enqueue(DatabaseRecord record) {
        pending.add(record);

        if (worker == null || worker.isDone()) {
            worker = ServiceExecutor.submit(dispatchTask);
        }
    }
}
