/*
 * Maps a StoreType to its billing helper; only GooglePlay is handled, built with that type's
 * public key, so any other type yields null.
 */
package com.elvavo.store;

import android.content.Context;

import com.elvavo.store.utils.StoreHelper;
import com.elvavo.store.utils.googleplay.GooglePlayHelper;

class StoreHelperFactory {

    public static StoreHelper create(StoreType type, Context context) {
        StoreHelper helper = null;
        switch(type) {
            case GooglePlay:
                helper = new GooglePlayHelper(context, StoreType.GooglePlay.getPublicKey());
                break;
        }
        return helper;
    }
}
