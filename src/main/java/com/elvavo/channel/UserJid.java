/*
 * Holds a user address as a separate username and carrier. A full address is split when the object
 * is built, and getJid and toString join the parts back together.
 */
package com.elvavo.channel;

import com.elvavo.utils.ElvavoStringUtils;

/**
 * A user's address split into username and carrier: "username@carrier".
 */
public class UserJid {

    private final String username;
    private final String carrier;

    public UserJid(String jid) {
        this(ElvavoStringUtils.parseUsername(jid), ElvavoStringUtils.parseCarrier(jid));
    }

    public UserJid(String username, String carrier) {
        this.username = username;
        this.carrier = carrier;
    }

    public String getUsername() {
        return username;
    }

    public String getCarrier() {
        return carrier;
    }

    public String getJid() {
        // Without a carrier the address is the bare username. A null username with a carrier gives
        // "null@carrier".
        return carrier == null ? username : username + "@" + carrier;
    }

    @Override
    public String toString() {
        return getJid();
    }
}
