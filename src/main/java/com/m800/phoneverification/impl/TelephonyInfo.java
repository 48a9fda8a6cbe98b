/*
 * Reports whether the phone has a voice radio and whether its first or second SIM is ready,
 * reading both from the TelephonyManager fetched once per instance.
 */
package com.m800.phoneverification.impl;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * What the phone offers for verification calls: a phone radio and the state of its SIM slots.
 */
public class TelephonyInfo {

    private final TelephonyManager telephonyManager;

    private TelephonyInfo(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Builds a new instance on each call; nothing is cached.
     */
    public static TelephonyInfo getInstance(Context context) {
        return new TelephonyInfo(context);
    }

    public boolean isPhoneReady() {
        return telephonyManager != null
                && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    public boolean isFirstSimReady() {
        return isSimReady(0);
    }

    /**
     * False on a phone with one SIM slot.
     */
    public boolean isSecondSimReady() {
        return isSimReady(1);
    }

    private boolean isSimReady(int slot) {
        if (telephonyManager == null) {
            return false;
        }
        // From API 26 each slot is queried; a slot not below getPhoneCount, such as 1 on a
        // one-slot phone, gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return slot < telephonyManager.getPhoneCount()
                    && telephonyManager.getSimState(slot) == TelephonyManager.SIM_STATE_READY;
        }
        // Earlier versions only see the default SIM, so slot 1 is always false there.
        return slot == 0 && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }
}
