package com.m800.sdk.rate;

import android.content.Context;

import java.util.List;

/**
 * An interface for Rate Table management.
 */
public interface IM800RateManager {
    /**
     * The charging type
     */
    enum ChargingRateType {
        /**
         * Off net call charging
         */
        OFFNET_CALL,
        /**
         * Sms charging
         */
        SMS
    }

    /**
     * Listeners of rate table update
     */
    interface RateListener {
        /**
         * Called after the cached rate lists have been cleared, so getRates inside the callback
         * rebuilds them.
         */
        void onRateTableUpdated(IM800RateManager rateManager);
    }

    /**
     * Updates the rate table if connected.
     *
     * @param context Android context.
     */
    void updateRates(Context context);

    /**
     * Gets the rates for each destination region.
     *
     * @param chargingType The type of service (SMS,OFFNET_CALL)
     * @param countryCode  Your country region
     * @return The rates
     */
    List<RateInfo> getRates(ChargingRateType chargingType, String countryCode);

    /**
     * Gets the matching rates for each destination by search string
     *
     * @param str          Parameter used to match the rate
     * @param chargingType The type of service (SMS,OFFNET_CALL)
     * @param countryCode  Your country region
     * @return matching rates
     */
    List<RateInfo> getMatchingRates(String str, ChargingRateType chargingType, String countryCode);

    /**
     * Gets the charges for the given phone number.
     *
     * @param phoneNumber the phone number
     * @param duration    the duration
     * @return the charge
     */
    float getRate(String phoneNumber, long duration);

    /**
     * Check rate table is ready or not.
     * <p/>
     *
     * @return true if it is ready, otherwise false.
     */
    boolean isRateTableReady();

    /**
     * Adds a listener to be notified when rate table is updated.
     *
     * @param listener A listener to add.
     * @return true if it is added, otherwise false.
     */
    boolean addListener(RateListener listener);

    /**
     * Removes a listener from monitoring the rate table changes.
     *
     * @param listener A listener to remove.
     * @return true if it is removed, otherwise false.
     */
    boolean removeListener(RateListener listener);

    /**
     * Check rate table is expired or not.
     *
     * @return true if it is expired, otherwise false.
     */
    boolean isRateTableExpired();

}
