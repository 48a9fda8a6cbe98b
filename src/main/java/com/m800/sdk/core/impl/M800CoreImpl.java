/*
 * Creates a single instance on the first getInstance call and returns that same one afterwards;
 * the private constructor stops other classes from creating more.
 */
package com.m800.sdk.core.impl;

import com.m800.sdk.core.M800Core;

public class M800CoreImpl implements M800Core {

    private static final String TAG = M800CoreImpl.class.getSimpleName();

    private static M800Core instance;

    public static M800Core getInstance() {
        if (instance == null) {
            instance = new M800CoreImpl();
        }
        return instance;
    }

    private M800CoreImpl() {

    }
}
