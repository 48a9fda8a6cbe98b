package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;

/**
 * Call and SMS rates for one country.
 */
public class SingleCountryRate {

    private double landRate;
    private double mobileRate;
    private double smsRate;

    public double getLandRate() {
        return landRate;
    }

    public void setLandRate(double landRate) {
        this.landRate = landRate;
    }

    public double getMobileRate() {
        return mobileRate;
    }

    public void setMobileRate(double mobileRate) {
        this.mobileRate = mobileRate;
    }

    public double getSmsRate() {
        return smsRate;
    }

    public void setSmsRate(double smsRate) {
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
