/*
 * Holds a versioned set of call and SMS rates, with one SingleCountryRate for each region code
 * key.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;

/**
 * Rates by region code, with the table version.
 */
public class RateTable {

    private String version;
    /**
     * Map.get on a code with no entry returns null, and so does getRates when the map was never
     * set, so callers must handle both.
     */
    private java.util.Map<String, SingleCountryRate> rates;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public java.util.Map<String, SingleCountryRate> getRates() {
        return rates;
    }

    public void setRates(java.util.Map<String, SingleCountryRate> rates) {
        this.rates = rates;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("version", version)
                .add("rates", rates)
                .toString();
    }
}
