/*
 * One user returned by a search, named by username and carrierName, with a flag telling whether
 * the user is already a friend and the user's attributes.
 */
package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;
import java.util.Collection;

/**
 * A user found by the search service.
 */
public class UserDetails {

    private String username;
    private String carrierName;
    /**
     * Primitive boolean defaulting to false, so a result that omits it is read as not a friend.
     */
    private boolean friend;
    /**
     * Name and value pairs, possibly null; the setter keeps the caller's collection rather than
     * copying it.
     */
    private Collection<MUMSAttribute> attributes;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    public Collection<MUMSAttribute> getAttributes() {
        return attributes;
    }

    public void setAttributes(Collection<MUMSAttribute> attributes) {
        this.attributes = attributes;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("username", username)
                .add("carrierName", carrierName)
                .add("friend", friend)
                .add("attributes", attributes)
                .toString();
    }
}
