package com.elvavo.account;

import android.content.Context;

/**
 * MIME types of the data rows the SDK adds to address-book contacts: the link to the app's user
 * and the free call and free chat actions.
 */
public final class MimeTypes {

    private MimeTypes() {
    }

    public static String elvavoMimeType(Context context) {
        return "vnd.android.cursor.item/vnd." + context.getPackageName() + ".profile";
    }

    public static String freeCallMimeType(Context context) {
        return "vnd.android.cursor.item/vnd." + context.getPackageName() + ".freecall";
    }

    public static String freeChatMimeType(Context context) {
        return "vnd.android.cursor.item/vnd." + context.getPackageName() + ".freechat";
    }
}
