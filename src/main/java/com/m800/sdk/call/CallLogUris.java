/*
 * Builds the call log content URI; its authority, the app package name plus a fixed suffix, is the
 * same one the provider's URI matcher registers.
 */
package com.m800.sdk.call;

import android.content.Context;
import android.net.Uri;

public final class CallLogUris {

    public static Uri getCallLogUri(Context context) {
        Uri uri = Uri.parse("content://" + context.getPackageName() + ".com.m800.sdk");
        return Uri.withAppendedPath(uri, "call_log");
    }

}
