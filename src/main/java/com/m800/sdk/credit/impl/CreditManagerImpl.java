/*
 * Reads the balance and currency code from the stored credit settings on every call rather than
 * caching them, and keeps a set of credit listeners. addListener locks on that set, so any caller
 * that iterates the live set returned by getListeners needs the same lock to avoid concurrent
 * modification.
 */
package com.m800.sdk.credit.impl;

import com.m800.sdk.credit.IM800CreditManager;
import com.elvavo.ElvavoLog;
import com.elvavo.database.ElvavoDatabase;

import java.util.HashSet;
import java.util.Set;

public class CreditManagerImpl implements IM800CreditManager {
    private final static String TAG = CreditManagerImpl.class.getSimpleName();
    private final Set<CreditListener> listeners = new HashSet<>();

    @Override
    public double getBalance() {
        return ElvavoDatabase.CreditSettings.getCreditInformation().getCurrentBalance();
    }

    @Override
    public int getCurrencyCode() {
        return ElvavoDatabase.CreditSettings.getCreditInformation().getCurrencyCode();
    }

    @Override
    public boolean addListener(CreditListener listener) {
        boolean result = false;

        try {
            synchronized (listeners) {
                // HashSet.add returns false for a listener that is already present, so adding the
                // same listener twice reports false.
                result = listeners.add(listener);
            }
        } catch (Exception e) {
            ElvavoLog.errorWithThrowable(TAG, "Add credit listener failed. ", e);
        }

        return result;
    }

    public Set<CreditListener> getListeners() {
        return listeners;
    }
}
