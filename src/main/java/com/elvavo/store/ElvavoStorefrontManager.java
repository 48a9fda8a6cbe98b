/*
 * Keeps the local purchase records in step with the server and starts purchase flows. setup first
 * syncs the user's applyings from the server into local store transactions on a new thread.
 * Whatever the sync's outcome, it then posts billing helper setup to an executor, so local records
 * are refreshed before billing starts. A one-permit semaphore lets one sync run at a time and is
 * held across the asynchronous server call. Purchases go through prepareRunner, which refuses a
 * new paid flow while activeRunner is unfinished.
 */
package com.elvavo.store;

import android.app.Activity;
import android.content.Context;

import com.google.common.collect.Sets;
import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.channel.packet.store.GetMyApplyingsResponse;
import com.elvavo.channel.packet.store.dto.ServerApplying;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.database.DatabaseObjectFactory;
import com.elvavo.database.ElvavoDatabase;
import com.elvavo.database.ObjectContext;
import com.elvavo.store.result.StoreResult;
import com.elvavo.store.utils.StoreHelper;
import com.elvavo.type.ElvavoError;
import com.elvavo.utils.ExecutorTask;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class ElvavoStorefrontManager {

    /**
     * Returned by getInstance; TransactionResender treats a null value as the manager not being
     * ready.
     */
    private static ElvavoStorefrontManager instance = null;

    private Context context;
    private StorefrontConnection connection;
    /**
     * Built by setupHelper and set back to null when its setup fails, so the next setup builds a
     * fresh helper.
     */
    private StoreHelper iabHelper;
    /**
     * Latest paid purchase flow; free items never replace it, so they don't block or get blocked
     * by paid purchases.
     */
    private PurchaseFlowRunner activeRunner;
    /**
     * One permit, held from the start of a sync until the server answers or the send fails, so
     * overlapping sync requests wait instead of fetching twice.
     */
    private Semaphore syncSemaphore = new Semaphore(1);

    public static ElvavoStorefrontManager getInstance() {
        return instance;
    }

    public synchronized void setup(final StoreType type, final StoreHelper.OnSetupListener listener) {
        // The sync's success flag is ignored, and helper setup runs on the executor rather than on
        // whichever thread delivered the sync result.
        getMyApplyings(new ResultCallback() {
            @Override
            public void onResult(boolean success) {
                new ExecutorTask() {
                    @Override
                    public void run() {
                        setupHelper(type, listener);
                    }
                }.post();
            }
        });
    }

    protected void getMyApplyings(ResultCallback callback) {
        getMyApplyings(callback, false);
    }

    /**
     * Runs on its own thread because syncMyApplyings blocks on the semaphore.
     */
    protected void getMyApplyings(final ResultCallback callback, final boolean isForce) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                syncMyApplyings(callback, isForce);
            }
        }).start();
    }

    private void syncMyApplyings(final ResultCallback callback, boolean isForce) {
        try {
            syncSemaphore.acquire();
        } catch (InterruptedException e) {
            ElvavoLog.error("Get my applying sync with interruption!");
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }

        // Clearing the flag before the check below forces a fresh server fetch.
        if (isForce) ElvavoDatabase.Store.getMyApplyingSynced.setValue(false);

        if (ElvavoDatabase.Store.getMyApplyingSynced.getValue(false)) {
            ElvavoLog.debug("Get my applying synced before.");
            // Releasing before the callback means a callback that starts another sync does not
            // wait on this permit.
            syncSemaphore.release();
            if (callback != null) {
                callback.onResult(true);
            }
        } else {
            int requestCode = connection.getMyApplyings(new StoreCallback<GetMyApplyingsResponse>() {

                @Override
                public void onSuccess(GetMyApplyingsResponse iq) {
                    ElvavoLog.debug("response: " + iq);
                    List<ServerApplying> applyings = iq.getApplyings();

                    ObjectContext dbContext = null;
                    if (applyings != null) {
                        dbContext = new ObjectContext();

                        // Non-consumable items are saved only once
                        Set<String> savedItems = Sets.newHashSet();
                        // Example: [A non-consumable, A again, B consumable, B again] writes A
                        // once, and only if no stored transaction for A exists, then writes both B
                        // entries.
                        for(ServerApplying sa : applyings) {
                            boolean isSavedMultiTransaction = false;
                            if (!sa.isConsumable()) {
                                String item = sa.getItem();
                                isSavedMultiTransaction = savedItems.contains(item);
                                if (!isSavedMultiTransaction) {
                                    savedItems.add(item);
                                    DBStoreTransaction currentTx = DatabaseObjectFactory.StoreTransactionDao.getTransaction(item, new ObjectContext());
                                    isSavedMultiTransaction = (currentTx != null);
                                }
                            }
                            if (!isSavedMultiTransaction) {
                                DatabaseObjectFactory.StoreTransactionDao.updateTransaction(sa, null, dbContext, true);
                            }
                        }
                    }

                    // The synced flag is set only when a list came back and saveAll returned true.
                    // A null list or a failed save leaves it false, so the next call fetches
                    // again, although the callback below still reports true.
                    boolean isResultForMarkSynced = ((dbContext != null) && dbContext.saveAll());
                    if (isResultForMarkSynced) {
                        ElvavoDatabase.Store.getMyApplyingSynced.setValue(true);
                    }

                    syncSemaphore.release();
                    if (callback != null) {
                        callback.onResult(true);
                    }
                }

                @Override
                public void onFailure(ElvavoIQ iq) {
                    ElvavoLog.error(String.valueOf(iq));
                    // The synced flag stays false, so the next call retries the server.
                    syncSemaphore.release();
                    if (callback != null) {
                        callback.onResult(false);
                    }
                }
            });
            // For NOT_CONNECTED_SERVER no request reached a channel, so no response callback will
            // free the permit and it is released here.
            if (requestCode != ElvavoError.NO_ERROR.code()) {
                if (callback != null) {
                    callback.onResult(false);
                }
                syncSemaphore.release();
            }
        }
    }

    public void purchase(final ServerItem purchaseItem, final Activity activity, final PurchaseCallback callback) {
        purchase(purchaseItem, activity, true, callback);
    }

    public void purchase(final ServerItem purchaseItem, final Activity activity,
                         final boolean makeStoreResult, final PurchaseCallback callback) {
        // prepareRunner has already reported any refusal to the callback, so a null runner needs
        // nothing more here.
        PurchaseFlowRunner runner = prepareRunner(purchaseItem, activity, callback);
        if (runner != null) {  // Already prepared
            runner.setMakeStoreResult(makeStoreResult);
            runner.start();
        }
    }

    private PurchaseFlowRunner prepareRunner(final ServerItem purchaseItem, final Activity activity,
                                             final PurchaseCallback callback) {
        PurchaseFlowRunner runner = null;
        if (purchaseItem == null) {
            ElvavoLog.error("preparePurchaseFlowRunner() purchaseItem is null");
            if (callback != null) {
                callback.onResult(false, null, "purchaseItem is null!");
            }
        } else {
            // Free items get no activity or helper and are not stored in activeRunner.
            if (purchaseItem.isFreeItem()) {
                runner = new PurchaseFlowRunner(purchaseItem, this, callback);
                runner.prepare(null, null);
            } else if ((activeRunner == null) || activeRunner.isFinished()) {
                runner = new PurchaseFlowRunner(purchaseItem, this, callback);
                runner.prepare(activity, iabHelper);
                activeRunner = runner;
            } else {
                ElvavoLog.error("preparePurchaseFlowRunner() Another purchase is under progress!");
                if (callback != null) {
                    callback.onResult(false, null, "Another purchase is under progress!");
                }
            }
        }

        return runner;
    }

    protected StorefrontConnection getConnection() {
        return connection;
    }

    private synchronized void setupHelper(final StoreType type, final StoreHelper.OnSetupListener listener) {
        // With a null type the listener is never called.
        if (type == null) {
            ElvavoLog.error("No specified any store type. Cannot setup IabHelper.");
            return;
        }
        // An existing live helper is reused and replays its setup result to the listener instead
        // of being set up again.
        if ((iabHelper == null) || iabHelper.isDisposed()) {
            iabHelper = StoreHelperFactory.create(type, context);
            iabHelper.startSetup(new StoreHelper.OnSetupListener() {
                @Override
                public void onSetupFinished(StoreResult result) {
                    // A throw from dispose is only logged, so the helper is still cleared and the
                    // listener is still told of the failure.
                    if (result.isFailure() && (iabHelper != null)) {
                        try {
                            iabHelper.dispose();
                        } catch (Exception e) {
                            ElvavoLog.errorWithThrowable("Exception on dispose IAB helper", e);
                        }
                        iabHelper = null;
                    }

                    if (listener != null)
                        listener.onSetupFinished(result);
                }
            });
        } else {
            ElvavoLog.debug("IabHelper setup already.");
            if (listener != null)
                iabHelper.notifySetupResult(listener);
        }
    }

    protected interface ResultCallback {
        void onResult(boolean isSuccess);
    }

    private enum RequestType {
        GetCategory,
        GetItems,
        GetItemDetails,
    }

    public interface PurchaseCallback {
        /**
         * itemIdentifier is null in the refusals sent from prepareRunner.
         */
        public void onResult(Boolean success, String itemIdentifier, String message);
    }
}
