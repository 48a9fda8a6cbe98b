/*
 * Retries a stored transaction in the Paid state by running storefront setup for Google Play and
 * then starting a purchase of the same item. Any other state, or a null manager from getInstance,
 * is only logged and skipped. The purchase uses a ServerItem holding just the transaction's item
 * id and a price, with no activity and no callback, so its result is never reported back to this
 * task.
 */
package com.elvavo.store;

import com.elvavo.ElvavoLog;
import com.elvavo.channel.packet.store.dto.ServerItem;
import com.elvavo.connect.task.Task;
import com.elvavo.database.DBStoreTransaction;
import com.elvavo.store.result.StoreResult;
import com.elvavo.store.utils.StoreHelper;

public class TransactionResender implements Task {

    private final DBStoreTransaction transaction;

    public TransactionResender(DBStoreTransaction t) {
        this.transaction = t;
    }

    @Override
    public void execute() {
        final DBStoreTransaction.TransactionState state = transaction.getTransactionState();
        final String txId = transaction.getTransactionId();

        if (state == DBStoreTransaction.TransactionState.Paid) {
            ElvavoLog.debug("Resend paid transaction" + txId);
            final ElvavoStorefrontManager manager = ElvavoStorefrontManager.getInstance();
            if (manager == null) {
                ElvavoLog.debug("Skip. storefrontManager is not ready. " + txId);
            } else {
                manager.setup(StoreType.GooglePlay, new StoreHelper.OnSetupListener() {
                    @Override
                    public void onSetupFinished(StoreResult result) {
                        if (result.isSuccess()) {
                            ServerItem si = new ServerItem();
                            si.setIdentifier(transaction.getItemId());

                            // Placeholder price for the resent purchase
                            si.setPrice("$1");
                            // This three-argument overload sets makeStoreResult to true.
                            manager.purchase(si, null, null);
                        } else {
                            ElvavoLog.debug("Skip. storefrontManager is not ready. " + txId);
                        }
                    }
                });
            }
        } else {
            ElvavoLog.debug("Skip. Transaction " + txId + " already is : " + state);
        }
    }
}
