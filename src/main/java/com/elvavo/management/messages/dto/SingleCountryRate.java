/*
 * Holds three rates for one country: calls to landlines, calls to mobiles and SMS.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;

/**
 * Call and SMS rates for one country.
 */
public class SingleCountryRate {

    /**
     * Float fields default to 0.0 and hold binary approximations, so a rate such as 0.1 is not
     * stored exactly.
     */
    private float landRate;
    private float mobileRate;
    /**
     * Zero is both the default and a valid rate, so an unset rate cannot be told apart from a free
     * one.
     */
    private float smsRate;

    public float getLandRate() {
        return landRate;
    }

    public void setLandRate(float landRate) {
        this.landRate = landRate;
    }

    public float getMobileRate() {
        return mobileRate;
    }

    public void setMobileRate(float mobileRate) {
        this.mobileRate = mobileRate;
    }

    public float getSmsRate() {
        return smsRate;
    }

    public void setSmsRate(float smsRate) {
        this.smsRate = smsRate;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("landRate", landRate)
                .add("mobileRate", mobileRate)
                .add("smsRate", smsRate)
                .toString();
    }
}
