package com.m800.sdk.contact;

import java.io.Serializable;

/**
 * An interface that represents contact information of you
 */
public interface IM800Contact extends Serializable {

    /**
     * Subscription 'To'
     */
    int SUBSCRIPTION_TO = 1;

    /**
     * Subscription 'Both'
     */
    int SUBSCRIPTION_BOTH = 2;

    /**
     * Retrieves the status of this contact.
     *
     * @return Status
     */
    String getStatus();

    /**
     * Retrieves the native contact ID associated with this contact
     *
     * @return Native contact ID of the contact
     */
    long getNativeContactID();

    /**
     * Retrieves the phone number from your own device.
     *
     * @return Phone number from your device.
     */
    String getPhoneNumber();

    /**
     * Retrieves user profile of this contact
     *
     * @return User Profile of the contact
     */
    IM800UserProfile getUserProfile();

    /**
     * Retrieves subscription status of this contact
     *
     * @return Subscription status
     * @see #SUBSCRIPTION_BOTH
     * @see #SUBSCRIPTION_TO
     */
    int getSubscriptionStatus();

}
