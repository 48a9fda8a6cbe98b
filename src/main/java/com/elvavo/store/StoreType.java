package com.elvavo.store;

/**
 * The store a transaction was paid in.
 */
public enum StoreType {
    GooglePlay
}
