/*
 * Queues a resend task for each Paid store transaction returned by the DAO query, which is called
 * with Boolean.FALSE. Tasks are remembered per transaction id through weak references, so a task
 * still in the queue is not added twice. Loading is synchronized on the provider, and the logged
 * count covers only the tasks added in this call.
 */
package com.elvavo.connect.task;

import com.elvavo.ElvavoLog;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.ObjectContext;
import com.elvavo.store.TransactionResender;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class StoreTaskProvider extends TaskProvider
{
	/**
	 * Keyed by transaction id; a weak value lets a finished task drop out, after which a later
	 * load builds a new one.
	 */
	private static final Map<String, WeakReference<TransactionResender>> pendingTransactions = new HashMap<String, WeakReference<TransactionResender>>();
	private static final DBStoreTransaction.TransactionState paidState = DBStoreTransaction.TransactionState.Paid;

	private static StoreTaskProvider instance = null;

	private StoreTaskProvider()
	{
	}

	public synchronized static StoreTaskProvider getInstance()
	{
		if (instance == null)
		{
			instance = new StoreTaskProvider();
		}

		return instance;
	}

	@Override
	public synchronized void loadResendTasks(Queue<Task> taskQueue)
	{
		ElvavoLog.debug("ElvavoStoreTaskProvider loadResendTasks");

		int transactionsFound = 0;

		ObjectContext context = new ObjectContext();

		List<DBStoreTransaction> transactions =
				DatabaseObjectFactory.StoreTransactionDao.getTransactionsByState(paidState, Boolean.FALSE, context);
		for (DBStoreTransaction transaction : transactions)
		{
			String transactionId = transaction.getTransactionId();
			ElvavoLog.debug("Found failed transaction : " + transactionId);

			TransactionResender task;
			WeakReference<TransactionResender> ref = pendingTransactions.get(transactionId);
			if (ref != null) {
				task = ref.get();
			} else {
				task = null;
			}

			// A task whose reference was cleared is rebuilt, one taken off the queue is added
			// again, and both cases are counted.
			if (task == null || !taskQueue.contains(task)) {
				if (task == null) {
					task = new TransactionResender(transaction);
					pendingTransactions.put(transactionId, new WeakReference<TransactionResender>(task));
				}
				taskQueue.add(task);
				transactionsFound++;
			} else {
				ElvavoLog.debug("Found failed transaction : " + transactionId + " was submitted before and waiting for execute");
			}
		}

		ElvavoLog.debug("ElvavoStoreTaskProvider loaded task : " + transactionsFound);
	}
}
