package com.m800.sdk.common;

import com.m800.sdk.M800Error;

import java.util.Map;

/**
 * Holder for the listener that asynchronous calls report their error or response map through.
 */
interface ResultCallbacks {
    /**
     * Common callback for asynchronous method call.
     */
    interface ResultListener {
        /**
         * Called with the error of the call.
         */
        void onError(M800Error error);

        /**
         * Called with the response of the call.
         */
        void onResult(Map<String, Object> response);

    }
}
