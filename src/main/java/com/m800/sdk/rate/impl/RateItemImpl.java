/*
 * Holds one destination within a region, built from a rate table entry. Only the destination,
 * prefixes and rate can be read through the RateItem interface; the connection fee, charging type
 * and blocked flag are set by the constructor.
 */
package com.m800.sdk.rate.impl;

import com.m800.sdk.rate.IM800RateManager;
import com.m800.sdk.rate.RateItem;

public class RateItemImpl implements RateItem {
    private String destination;
    private String[] prefixes;
    private float rate = 0f;
    private IM800RateManager.ChargingRateType chargingRateType;
    private float connectionFee = 0f;
    private boolean blocked = false;

    public RateItemImpl(final String destination, final String[] prefixes,
                        final IM800RateManager.ChargingRateType chargingRateType, final float rate,
                        final float connectionFee, final boolean isBlocked) {
        this.destination = destination;
        this.prefixes = prefixes;
        this.chargingRateType = chargingRateType;
        this.rate = rate;
        this.connectionFee = connectionFee;
        this.blocked = isBlocked;
    }

    @Override
    public String getDestination() {
        return destination;
    }

    @Override
    public String[] getPrefixes() {
        // Returns the constructor's array itself; the rate manager fills it from the entry's
        // formatted rates.
        return prefixes;
    }

    @Override
    public float getRate() {
        return rate;
    }
}
