/*
 * Builds a contact snapshot from one user-view database record. The constructor copies the contact
 * id, phone, status and subscription through private setters, then wraps the same record in a user
 * profile whose media paths are resolved against the base URI. Because every setter is private,
 * nothing outside this class can change the fields after construction.
 */
package com.m800.sdk.contact.impl;

import com.m800.sdk.contact.IM800Contact;
import com.m800.sdk.contact.IM800UserProfile;
import com.elvavo.database.ElvavoUserViewRecord;
import com.elvavo.roster.ElvavoRosterItem;

import java.net.URI;

class M800ContactImpl implements IM800Contact {

    private String status;
    private long nativeContactID;
    private String phoneNumber;
    private IM800UserProfile m800UserProfile;
    private int subscriptionStatus;

    M800ContactImpl(final ElvavoUserViewRecord userView, final URI baseURI) {
        setNativeContactID(userView.getContactId());
        setPhoneNumber(userView.getPhone());
        setStatus(userView.getStatus());
        setSubscriptionStatus(userView.getSubscriptionStatus());

        // The profile reads its own fields from the same record, so the JID, name and media URLs
        // come from userView, not from this class.
        setUserProfile(new M800UserProfileImpl(userView, baseURI));
    }

    private void setStatus(String status) {
        this.status = status;
    }

    private void setNativeContactID(long nativeContactID) {
        this.nativeContactID = nativeContactID;
    }

    private void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    private void setUserProfile(IM800UserProfile m800UserProfile) {
        this.m800UserProfile = m800UserProfile;
    }

    /**
     * Only the roster subscription 'to' yields SUBSCRIPTION_TO; every other value, including null,
     * becomes SUBSCRIPTION_BOTH.
     */
    private void setSubscriptionStatus(ElvavoRosterItem.Subscription subscriptionStatus) {
        if (subscriptionStatus == ElvavoRosterItem.Subscription.to) {
            this.subscriptionStatus = SUBSCRIPTION_TO;
        } else {
            this.subscriptionStatus = SUBSCRIPTION_BOTH;
        }
    }

    @Override
    public String getStatus() {
        return status;
    }

    @Override
    public long getNativeContactID() {
        return nativeContactID;
    }

    @Override
    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public IM800UserProfile getUserProfile() {
        return m800UserProfile;
    }

    @Override
    public int getSubscriptionStatus() {
        return subscriptionStatus;
    }

}
