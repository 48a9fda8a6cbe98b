package com.m800.sdk.rate;

/**
 * A interface represents the rate information by specific country.
 *
 */

public interface RateInfo {
    /**
     * Returns the destination region
     *
     * @return destination region
     */
    String getCountryCode();

    /**
     * Returns country name
     *
     * @return country name
     */
    String getCountryName();

    /**
     * Gets the detailed rates information
     *
     * @return the rates information list
     */
    RateItem[] getRateItems();
}
