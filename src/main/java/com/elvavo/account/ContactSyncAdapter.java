/*
 * Runs the address-book sync task whenever the system asks this adapter to sync. A failure is
 * reported back through SyncResult, so the sync framework can schedule a retry.
 */
package com.elvavo.account;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.elvavo.ElvavoLog;

/**
 * The system's contact sync runs the SDK's address-book sync. A failed sync counts as an I/O
 * error, so the system retries it later.
 */
public class ContactSyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String LOG_TAG = ContactSyncAdapter.class.getSimpleName();

    public ContactSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        ElvavoLog.debug(LOG_TAG, "onPerformSync for " + account.name);
        // A sync the user asked for by hand carries the manual extra, which becomes the task's
        // force flag. A null bundle means the sync is not forced.
        boolean force = extras != null && extras.getBoolean(android.content.ContentResolver.SYNC_EXTRAS_MANUAL, false);
        ContactSyncTask.ContactSyncResult result = new ContactSyncTask(force).performSync();
        // A request rejected as too frequent counts as no error, so it is not marked for retry.
        if (result != ContactSyncTask.ContactSyncResult.Success
                && result != ContactSyncTask.ContactSyncResult.Error_RequestTooFrequent) {
            syncResult.stats.numIoExceptions++;
        }
    }
}
