// Stand-in for the call engine's native binding (SWIG classes of libmsmeVie, not served). It is the
// call audio device: calls go through their states as the SDK drives them, with no media.
package com.m800.msme.jni;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The call client. start() takes it through initialized, ready and registered (registered once a
 * user and at least one server are configured); calls are created by the SDK (outgoing) or from a
 * call push (incoming) and live until they end.
 */
public class MSMEClient {
    private final List<MSMEClientDelegate> delegates = new ArrayList<MSMEClientDelegate>();
    private final Map<String, MSMECall> calls = new LinkedHashMap<String, MSMECall>();
    private final MSMEClientRef ref = new MSMEClientRef(this);
    private MSMEClientState state = MSMEClientState.Finialized;
    private MSMEClientConfiguration configuration;
    private MSMEClientFeature feature;
    private int nextCallId = 1;

    public static MSMEClient createClient() {
        return new MSMEClient();
    }

    public synchronized void addClientDelegate(MSMEClientDelegate delegate) {
        for (MSMEClientDelegate d : delegates) {
            if (d.uniqueKey().equals(delegate.uniqueKey())) {
                return;
            }
        }
        delegates.add(delegate);
    }

    public void setClientFeature(MSMEClientFeature feature) {
        this.feature = feature;
    }

    public String getMediaEngineName() {
        return "stand-in";
    }

    public MSMEClientConfiguration configuration() {
        return configuration;
    }

    public MSMEClientState clientState() {
        return state;
    }

    public void start(MSMEClientConfiguration configuration) {
        if (state == MSMEClientState.Initialized) {
            // a configure from an initialized listener (the app's chat service does one) only
            // takes the configuration: the engine reports initialized once
            this.configuration = configuration;
            return;
        }
        this.configuration = configuration;
        state = MSMEClientState.Initializing;
        state = MSMEClientState.Initialized;
        for (MSMEClientDelegate d : delegates()) {
            d.onClientInitialized(ref, new StringMap());
        }
        state = MSMEClientState.Ready;
        for (MSMEClientDelegate d : delegates()) {
            d.onClientReady(ref, new StringMap());
        }
        if (configuration.username != null && !configuration.resources.isEmpty()) {
            state = MSMEClientState.Registered;
            for (MSMEClientDelegate d : delegates()) {
                d.onClientRegistered(ref, new StringMap());
            }
        }
    }

    /** Ends every call; when {@code finalize} is set the client also stops. */
    public void stop(boolean finalize) {
        for (MSMECall call : new ArrayList<MSMECall>(calls.values())) {
            call.hangup();
        }
        if (finalize) {
            state = MSMEClientState.Finialized;
        } else if (state == MSMEClientState.Registered) {
            state = MSMEClientState.Ready;
        }
        for (MSMEClientDelegate d : delegates()) {
            d.onClientNotReady(ref, 0, new StringMap());
        }
    }

    /** A network change re-registers a started client. */
    public void notifyNetworkChange() {
        if (configuration != null && state != MSMEClientState.Finialized) {
            start(configuration);
        }
    }

    public MSMECall createCall(String callee, String serviceId, String callId, StringMap features,
                               String callIdPrefix, boolean video) {
        if (state == MSMEClientState.Finialized) {
            return null;
        }
        String id = (callIdPrefix != null ? callIdPrefix : "") + "call-" + (nextCallId++);
        // The SDK passes the callee's carrier third (ClientImpl.startCall): with one, or a callee
        // "user@carrier", the call is on-net; a plain number with none is off-net.
        MSMECall call = new MSMECall(this, id, id, MSMECallDirection.Outgoing,
                callee, textOr(callId, carrierOf(callee)));
        synchronized (this) {
            calls.put(id, call);
        }
        return call;
    }

    public synchronized MSMECall getCall(String callId) {
        return calls.get(callId);
    }

    public synchronized StringList getCurrentCalls() {
        StringList list = new StringList();
        list.list.addAll(calls.keySet());
        return list;
    }

    /**
     * An incoming-call push ("t" = type, "f" = caller, "user" or "user@carrier", "c" = push call
     * id) becomes a ringing incoming call; the delegates hear of it through onIncomingCall.
     */
    public MSMECall catchRemoteNotification(StringMap push) {
        return incoming(push, true);
    }

    private MSMECall incoming(StringMap push, boolean notify) {
        String caller = push.get("f");
        if (caller == null || state == MSMEClientState.Finialized) {
            return null;
        }
        if ("c.m.n.m.c".equals(push.get("t")) || "com.elvavo.notification.missed.call".equals(push.get("t"))) {
            // a missed-call push tells of a call that has already ended: nothing rings
            return null;
        }
        String pushCallId = push.get("c");
        synchronized (this) {
            for (MSMECall call : calls.values()) {
                if (pushCallId != null && pushCallId.equals(call.pushCallId())) {
                    return call;
                }
            }
        }
        String id = "call-" + (nextCallId++);
        // the engine names the caller as the user name, with the carrier apart (a caller without
        // one is of the user's own carrier)
        MSMECall call = new MSMECall(this, id, textOr(pushCallId, id), MSMECallDirection.Incoming,
                caller.split("@")[0], textOr(carrierOf(caller), configuration != null ? configuration.carrier : null));
        synchronized (this) {
            calls.put(id, call);
        }
        call.setState(MSMECallState.Incoming);
        if (notify) {
            for (MSMEClientDelegate d : delegates()) {
                d.onIncomingCall(ref, call.ref, push);
            }
        }
        return call;
    }

    /** The user is busy: the pushed call is turned down at once. */
    public void rejectCallSinceBusyWithRemoteNotification(StringMap push) {
        MSMECall call = incoming(push, false);
        if (call != null) {
            call.reject("busy");
        }
    }

    synchronized void remove(MSMECall call) {
        calls.remove(call.callId());
    }

    private synchronized List<MSMEClientDelegate> delegates() {
        return new ArrayList<MSMEClientDelegate>(delegates);
    }

    private static String textOr(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    /** "user@carrier" names the carrier after the "@"; a plain number is an off-net callee. */
    private static String carrierOf(String user) {
        int at = user != null ? user.indexOf('@') : -1;
        return at >= 0 ? user.substring(at + 1) : null;
    }
}
