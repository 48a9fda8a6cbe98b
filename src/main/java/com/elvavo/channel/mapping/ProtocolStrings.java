/*
 * Holds a fixed two-way table between one-character codes and protocol strings such as XMPP
 * namespaces, stanza and presence types, and profile keys. The table is built once, when the class
 * is first used. The first static block fills valuesByCode; the second then takes its inverse, so
 * lookups work from either side, as KeyTranslator.e and f do.
 */
package com.elvavo.channel.mapping;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

/**
 * Two-way table between single-character codes and full protocol strings, e.g. "k" and
 * "urn:elvavo".
 */
class ProtocolStrings {

    /**
     * Code to full string: 53 entries, keyed A to Z, then a to z, then "_".
     */
    static final BiMap<String, String> valuesByCode;
    /**
     * Full string to code. It is a view over valuesByCode rather than a separate copy, so a later
     * put on either map shows in both.
     */
    static final BiMap<String, String> codesByValue;

    static {
        // A HashBiMap keeps values unique as well as keys. Putting a string already bound to
        // another code throws IllegalArgumentException, which here would fail class
        // initialization, so every new entry needs both an unused code and an unused string. Its
        // iteration order is not defined.
        valuesByCode = HashBiMap.create();
        valuesByCode.put("A", "available");
        valuesByCode.put("B", "chat");
        valuesByCode.put("C", "com.elvavo.user.profile.application.identifier");
        valuesByCode.put("D", "com.elvavo.user.profile.application.version");
        valuesByCode.put("E", "com.elvavo.user.profile.birthday");
        valuesByCode.put("F", "com.elvavo.user.profile.cover");
        valuesByCode.put("G", "com.elvavo.user.profile.email");
        valuesByCode.put("H", "com.elvavo.user.profile.image");
        valuesByCode.put("I", "com.elvavo.user.profile.name");
        valuesByCode.put("J", "com.elvavo.user.profile.platform");
        valuesByCode.put("K", "com.elvavo.user.profile.sex");
        valuesByCode.put("L", "com.elvavo.user.profile.video");
        valuesByCode.put("M", "get");
        valuesByCode.put("N", "groupchat");
        valuesByCode.put("O", "http://etherx.jabber.org/streams");
        valuesByCode.put("P", "http://jabber.org/protocol/address");
        valuesByCode.put("Q", "http://jabber.org/protocol/chatstates");
        valuesByCode.put("R", "http://jabber.org/protocol/geoloc");
        valuesByCode.put("S", "http://jabber.org/protocol/nick");
        valuesByCode.put("T", "http://jabber.org/protocol/offline");
        valuesByCode.put("U", "jabber:client");
        valuesByCode.put("V", "jabber:iq:last");
        valuesByCode.put("W", "jabber:iq:elvavo:management");
        valuesByCode.put("X", "jabber:iq:roster");
        valuesByCode.put("Y", "jabber:x:oob");
        valuesByCode.put("Z", "normal");
        valuesByCode.put("a", "result");
        valuesByCode.put("b", "set");
        valuesByCode.put("c", "subscribe");
        valuesByCode.put("d", "subscribed");
        valuesByCode.put("e", "unavailable");
        valuesByCode.put("f", "unsubscribe");
        valuesByCode.put("g", "unsubscribed");
        valuesByCode.put("h", "urn:ietf:params:xml:ns:xmpp-sasl");
        valuesByCode.put("i", "urn:ietf:params:xml:ns:xmpp-stanzas");
        valuesByCode.put("j", "urn:ietf:params:xml:ns:xmpp-streams");
        valuesByCode.put("k", "urn:elvavo");
        valuesByCode.put("l", "urn:elvavo:ephemeral");
        valuesByCode.put("m", "urn:elvavo:feature");
        valuesByCode.put("n", "urn:elvavo:filesharing");
        valuesByCode.put("o", "urn:elvavo:group");
        valuesByCode.put("p", "urn:elvavo:receipts:server");
        valuesByCode.put("q", "urn:elvavo:resource");
        valuesByCode.put("r", "urn:elvavo:rpc");
        valuesByCode.put("s", "urn:elvavo:sso");
        valuesByCode.put("t", "urn:elvavo:theme");
        valuesByCode.put("u", "urn:elvavo:user:profile");
        valuesByCode.put("v", "urn:elvavo:verify");
        valuesByCode.put("w", "urn:xmpp:blocking");
        valuesByCode.put("x", "urn:xmpp:bob");
        valuesByCode.put("y", "urn:xmpp:delay");
        valuesByCode.put("z", "urn:xmpp:ping");
        // With all 52 letters taken, the last entry uses "_"; another entry needs some other
        // character not yet used as a code.
        valuesByCode.put("_", "urn:xmpp:receipts");
    }

    static {
        // Must run after valuesByCode is filled, or inverse() is called on null; the inverse is a
        // live view, e.g. codesByValue.get("urn:elvavo") is "k".
        codesByValue = valuesByCode.inverse();
    }
}
