package com.elvavo.management.messages.dto;

import com.google.common.base.MoreObjects;
import java.io.Serializable;

/**
 * An address-book entry of an application user, as the sync reply names it: the uid the client
 * sent and the number that matched.
 */
public class MUMSABContactInAddressBook {

    private String uid;
    private String phoneNumber;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("uid", uid)
                .add("phoneNumber", phoneNumber)
                .toString();
    }
}
