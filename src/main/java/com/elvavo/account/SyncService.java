/*
 * Android service that hosts the contact sync adapter for the system sync framework, plus static
 * helpers that add or remove the app's sync accounts through AccountManager. onCreate builds one
 * ContactSyncAdapter on the application context and onBind returns its binder; the account helpers
 * use the account type from AccountNames.
 */
package com.elvavo.account;


import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.common.base.Strings;
import com.elvavo.ElvavoLog;
import com.elvavo.database.ElvavoDatabase;

/**
 * Background account sync service.
 */
public class SyncService extends Service {
    private static final String LOG_TAG = SyncService.class.getSimpleName();

    private ContactSyncAdapter syncAdapter = null;
    private final Object lock = new Object();

    @Override
    public void onCreate() {
        ElvavoLog.debug(LOG_TAG, "onCreate");

        // Guarded so the adapter is built at most once per service instance.
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new ContactSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        final String actionName = intent.getAction();
        ElvavoLog.debug(LOG_TAG, "onBind " + actionName);
        // Every action gets the same binder, built in onCreate, which the system runs before
        // onBind.
        return syncAdapter.getSyncAdapterBinder();
    }

    public static boolean createContactSyncAccount(Context context) {
        // The signed-up user id becomes the account name; with none, no account is created.
        String userName = ElvavoDatabase.UserSettings.getUserId();
        if (Strings.isNullOrEmpty(userName)) {
            ElvavoLog.warn("createContactSyncAccount : User is not signed up yet.");
            return false;
        }

        return createContactSyncAccount(context, userName);
    }

    public static synchronized boolean createContactSyncAccount(Context context, String phoneNumber) {
        ElvavoLog.debug("createContactSyncAccount : " + phoneNumber);

        // Create account, if it's missing (first time or if deleted by user).
        final Account account = new Account(phoneNumber, AccountNames.getAccountType(context));
        AccountManager accountManager = (AccountManager)context.getSystemService(ACCOUNT_SERVICE);

        try {
            // addAccountExplicitly returns false when the account already exists, so true means a
            // new account was added; an exception also yields false.
            if (accountManager.addAccountExplicitly(account, null, null)) {
                ElvavoLog.debug("Created ContactSyncAccount");
                return true;
            } else {
                ElvavoLog.debug("ContactSyncAccount already existed.");
                return false;
            }
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable("Error on creating ContactSyncAccount!!!", e);
            return false;
        }
    }

    public static synchronized void deleteAllSyncAccount(Context context) {
        ElvavoLog.debug("deleteAllSyncAccount");

        AccountManager accountManager = (AccountManager)context.getSystemService(ACCOUNT_SERVICE);

        // Removes every account of the app's type; removeAccount runs asynchronously with no
        // callback, so accounts may still exist when this returns.
        Account[] accounts = accountManager.getAccountsByType(AccountNames.getAccountType(context));
        if (accounts == null) {
            ElvavoLog.error("deleteAllSyncAccount failed to get account manager!!!");
        } else {
            for (Account deleteAccount : accounts) {
                accountManager.removeAccount(deleteAccount, null, null);
            }
        }
    }
}
