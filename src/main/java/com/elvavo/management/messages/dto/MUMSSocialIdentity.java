/*
 * Describes one social network account linked to a user: which network, the account's user id, an
 * authorization token and the name split into up to three parts. Every field is a plain value set
 * through setters, and toString prints all six, the token included.
 */
package com.elvavo.management.messages.dto;

import com.elvavo.management.messages.enums.SocialNetworkType;
import com.google.common.base.MoreObjects;

/**
 * A social network identity linked to the user.
 */
public class MUMSSocialIdentity {

    /**
     * One of the SocialNetworkType constants, or null when not set.
     */
    private SocialNetworkType socialNetwork;
    /**
     * Account id within the chosen network, meaningful only together with socialNetwork.
     */
    private String userId;
    /**
     * Kept as an opaque string; nothing here checks or expires it.
     */
    private String authorizationToken;
    private String firstNameOrFullName;
    /**
     * Middle and last name are separate optional strings and may be null even when the first field
     * is filled.
     */
    private String middleName;
    private String lastName;

    public SocialNetworkType getSocialNetwork() {
        return socialNetwork;
    }

    public void setSocialNetwork(SocialNetworkType socialNetwork) {
        this.socialNetwork = socialNetwork;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public String getFirstNameOrFullName() {
        return firstNameOrFullName;
    }

    public void setFirstNameOrFullName(String firstNameOrFullName) {
        this.firstNameOrFullName = firstNameOrFullName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("socialNetwork", socialNetwork)
                .add("userId", userId)
                .add("authorizationToken", authorizationToken)
                .add("firstNameOrFullName", firstNameOrFullName)
                .add("middleName", middleName)
                .add("lastName", lastName)
                .toString();
    }
}
