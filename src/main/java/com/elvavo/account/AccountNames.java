package com.elvavo.account;

import android.content.Context;

/**
 * Names of the app's contact sync account; the sync adapter XML uses the same account type.
 */
public final class AccountNames {

    private AccountNames() {
    }

    /**
     * The application's package name followed by ".account".
     */
    public static String getAccountType(Context context) {
        return context.getPackageName() + ".account";
    }
}
