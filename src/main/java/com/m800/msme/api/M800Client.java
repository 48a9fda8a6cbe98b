/*
 * Client contract: configure it, register listeners, start calls and look them up, process pushes,
 * and read audio control and lifecycle state.
 */
package com.m800.msme.api;

import android.os.Bundle;

import java.util.Map;

public interface M800Client {
    public enum M800ClientState {
        Stopped,
        Initializing,
        Configurating,
        Initialized,
        Ready,
        Registered
    }

    void configure(M800ClientConfiguration configuration);
    M800ClientConfiguration getConfiguration();

    void addListener(ClientListener listener);
    void removeListener(ClientListener listener);

    void stop();

    void processPush(Bundle pushInfo);
    void setEnabled(boolean enabled);
    M800ClientState getState();

    M800Call getCall(String callId);
    M800Call getActiveCall();

    String[] getServices();

    /**
     * Outgoing calls come back as VideoCall, while newCall builds an IncomingCall from a Bundle.
     */
    VideoCall startCall(String callee, String featureTag, String data, Map<String, String> headers, String contentType);
    IncomingCall newCall(Bundle params);

    AudioController getAudioController();
}
