package com.m800.sdk.rate;

/**
 * One priced destination inside a RateInfo region, with its dialling prefixes.
 */
public interface RateItem {
    /**
     * Gets the name of this destination
     *
     * @return destination name
     */
    String getDestination();

    /**
     * Gets the destination prefixes
     *
     * @return prefix list
     */
    String[] getPrefixes();

    /**
     * Gets the rate
     *
     * @return the rate
     */
    float getRate();
}
