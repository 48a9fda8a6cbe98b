/*
 * Call received from a peer, which can also take a caller id and ring.
 */
package com.m800.msme.api;

public interface IncomingCall extends M800Call {
    void setCallerId(String callerId);
    void ring();
}
