package com.m800.sdk.contact;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a contact request. This class encapsulates the user information relative
 * to a contact request
 *
 */
public class M800AddContactRequest implements Serializable {

    /**
     * All fields are final, so a request cannot be changed after construction, apart from the Date
     * object it refers to.
     */
    private final String JID;
    private final String reason;
    private final Direction direction;
    /**
     * Null when the request is built with the three-argument constructor.
     */
    private final Date creationDate;


    /**
     * Incoming requests come from the JID; outgoing requests were sent to it.
     */
    public enum Direction {
        Incoming,
        Outgoing
    }

    /**
     * Leaves creationDate null; use the four-argument form when the date is known.
     */
    public M800AddContactRequest(String JID, String reason, Direction direction) {
        this.JID = JID;
        this.reason = reason;
        this.direction = direction;
        this.creationDate = null;
    }

    public M800AddContactRequest(String JID, String reason, Direction direction, Date creationDate) {
        this.JID = JID;
        this.reason = reason;
        this.direction = direction;
        // The Date is stored by reference, not copied, so later changes to it show through
        // getCreationDate.
        this.creationDate = creationDate;
    }

    /**
     * Retrieves the JID of the contact request
     *
     * @return the JID of the contact request
     */
    public String getJID() {
        return JID;
    }

    /**
     * Retrieves the reason of the contact request
     *
     * @return the reason of the contact request
     */
    public String getReason() {
        return reason;
    }

    /**
     * Retrieves the direction of the contact request
     *
     * @return the direction of the contact request
     */
    public Direction getDirection() {
        return direction;
    }

    /**
     * Retrieves the creation date of the contact request
     *
     * @return the creation date of the contact request
     */
    public Date getCreationDate() {
        return creationDate;
    }
}
