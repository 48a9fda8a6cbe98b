/*
 * Holds one region's rates as built by the rate manager: the region code, a country name and that
 * region's rate items.
 */
package com.m800.sdk.rate.impl;

import com.m800.sdk.rate.IM800RateManager;
import com.m800.sdk.rate.RateInfo;
import com.m800.sdk.rate.RateItem;

public class RateInfoImpl implements RateInfo {
    private String countryCode;
    /**
     * May be null when no country record matched the region code.
     */
    private String countryName;
    private IM800RateManager.ChargingRateType chargingRateType;
    private RateItemImpl[] rateItems;

    public RateInfoImpl(final String countryCode, final String countryName,
                        final RateItemImpl[] rateItems, IM800RateManager.ChargingRateType chargingRateType) {
        this.countryCode = countryCode;
        this.rateItems = rateItems;
        this.chargingRateType = chargingRateType;
        this.countryName = countryName;
    }

    @Override
    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public String getCountryName() {
        return countryName;
    }

    @Override
    public RateItem[] getRateItems() {
        // Returns the array given to the constructor itself, so changes a caller makes to it show
        // in this object.
        return rateItems;
    }
}
