/*
 * Read-only view of a chat participant's identity, display names and membership.
 */
package com.m800.sdk;

public interface IM800Participant {
    String getJid();
    String getXmppUsername();
    String getDisplayName();
    String getDisplayName(String xmppRoomName);
    boolean isActive();
    String getJoinedOn();
}
