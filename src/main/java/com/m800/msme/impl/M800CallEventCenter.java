/*
 * Routes call events from the native media engine to application CallListener objects, grouped by
 * the callee string of each call. The engine invokes the MSMECallDelegate overrides on the single
 * shared instance. Each override resolves the CallSession from the MSMECallRef, looks up that
 * callee's listeners with getDelegates, and invokes one listener method on each in turn. Listeners
 * must be registered with addCallDelegate before an event arrives, or that event reaches no one.
 * Calls that report the same callee share one listener map, so a listener added for one of them
 * also hears the others.
 */
package com.m800.msme.impl;

import android.view.SurfaceView;

import com.m800.msme.api.CallListener;
import com.m800.msme.api.CommonLog;
import com.m800.msme.api.M800Call;
import com.m800.msme.jni.EMsmeMediaType;
import com.m800.msme.jni.MSMECallDelegate;
import com.m800.msme.jni.MSMECallRef;
import com.m800.msme.jni.StringMap;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * M800CallEventCenter is used for handling all call events and broadcast the events to all CallListener objects that are registered in M800CallEventCenter.
 */
public class M800CallEventCenter extends MSMECallDelegate {
    /**
     * Eagerly created sole instance; the private constructor keeps every caller on this one
     * registry, which is what the engine is expected to hold as its delegate.
     */
    private static M800CallEventCenter instance = new M800CallEventCenter();
    private static String tag = M800CallEventCenter.class.getSimpleName();

    /**
     * Outer key is the callee string from M800Call.getCallee(), inner key is the listener's
     * hashCode as a decimal string. Both levels are concurrent maps so events can be dispatched
     * while listeners are added or removed.
     */
    private Map<String, Map<String, CallListener>> delegatesByCall = new ConcurrentHashMap<String, Map<String, CallListener>>();

    /**
     * Returns the shared instance; there is no lazy creation, so the result is never null.
     */
    public static M800CallEventCenter getInstance()
    {
        return instance;
    }

    /**
     * Private so that no second registry can be created with its own separate listener maps.
     */
    private M800CallEventCenter()
    {
    }

    /**
     * Add a CallListener object to receive call events.
     * @param call the call.
     * @param delegate the CallListener object
     */
    public void addCallDelegate(M800Call call, CallListener delegate) {
        // Null call or null listener is only logged and ignored, so a caller gets no exception and
        // must not assume registration happened.
        CommonLog.verbose(tag, "addCallDelegate:" + delegate);
        if (call == null) {
            CommonLog.error2(tag, "Error: invalid parameter - call session is null.");
        } else if (delegate == null) {
            CommonLog.error2(tag, "Error: cannot add null delegate.");
        } else {
            String callee = call.getCallee();
            CommonLog.verbose(tag, "addCallDelegate for call:" + callee);
            Map<String, CallListener> delegates;
            // The get-then-put pair is locked so two threads registering for the same new callee
            // end up sharing one inner map; without the lock each could create its own map and the
            // second put would discard the first thread's listener.
            synchronized (delegatesByCall) {
                delegates = delegatesByCall.get(callee);
                if (delegates == null) {
                    delegates = new ConcurrentHashMap<String, CallListener>();
                    delegatesByCall.put(callee, delegates);
                }
            }

            // use hashCode as unique id of delegate
            String delegateId = String.valueOf(delegate.hashCode());
            // check if the delegate is already added
            if (delegates.containsKey(delegateId)) {
                CommonLog.warn(tag, "Warning: already had this delegate:" + delegate);
            }
            else {
                delegates.put(delegateId, delegate);
                CommonLog.verbose(tag, "addCallDelegate()-Exit");
            }
        }
    }

    /**
     * Remove a CallListener object.
     * @param call the call.
     * @param delegate the CallListener object.
     */
    public void removeCallDelegate(M800Call call, CallListener delegate) {
        // Removal finds the listener by its hashCode string only, so any object with the same
        // hashCode removes the stored listener. The inner map is left in delegatesByCall even when
        // it becomes empty.
        CommonLog.verbose(tag, "removeCallDelegate:" + delegate);
        if (call == null) {
            CommonLog.error2(tag, "Error: invalid parameter - call session is null.");
        } else if (delegate == null) {
            CommonLog.warn(tag, "Warning: cannot remove null delegate");
        } else {
            String callee = call.getCallee();
            CommonLog.verbose(tag, "removeCallDelegate for call:" + callee);
            // No lock is needed here because nothing is created; if the callee was never
            // registered there is nothing to remove.
            Map<String, CallListener> delegates = delegatesByCall.get(callee);
            if (delegates == null) {
                CommonLog.verbose(tag, "Not contains this delegate.");
            } else {
                delegates.remove(String.valueOf(delegate.hashCode()));
                CommonLog.verbose(tag, "removeCallDelegate()-Exit");
            }
        }
    }

    /**
     * Shared lookup for every event handler. An unknown callee yields a fresh empty HashMap that
     * is not stored, so the caller's loop runs zero times and no entry is created as a side
     * effect; a null call returns null.
     */
    private Map<String, CallListener> getDelegates(M800Call call) {
        Map<String, CallListener> delegates = null;
        if (call == null) {
            CommonLog.error2(tag, "Error: invalid parameter - call is null.");
        } else {
            String callee = call.getCallee();
            delegates = delegatesByCall.get(callee);
            if (delegates == null) {
                delegates = new HashMap<String, CallListener>();
            }
        }
        return delegates;
    }

    // Start Implementation of MSMECallDelegate

    @Override
    public String uniqueKey() {
        // Identifies this delegate to the MSMECallDelegate machinery by its toString value; since
        // there is one instance, this key does not change.
        return toString();
    }

    /**
     * Always reports false, so this delegate never asks the engine side to drop it.
     */
    @Override
    public boolean isNeedToRemove() {
        return false;
    }

    @Override
    public void callHoldByLocal(MSMECallRef msmeCallRef, long code) {
        CommonLog.verbose(tag, "callHoldByLocal");
        // lock() turns the engine reference into the handle CallSession.getCallSession uses to
        // find the Java-side session that listeners receive.
        CallSession call = CallSession.getCallSession(msmeCallRef.lock());
        Map<String, CallListener> delegates = getDelegates(call);

        // Iterating a ConcurrentHashMap's values tolerates listeners being added or removed during
        // the loop; such changes may or may not be seen by this dispatch.
        for (CallListener delegate : delegates.values()) {
            if (delegate != null) {
                // Each listener is wrapped separately so one throwing an Exception does not stop
                // the rest from being notified; the failure is only logged at verbose level.
                try {
                    delegate.onCallStarted(call);
                } catch (Exception e) {
                    CommonLog.verboseWithThrowable(tag, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callUnholdByLocal(MSMECallRef msmeCallRef, long code) {
        CommonLog.verbose(tag, "callUnholdByLocal");
        CallSession call = CallSession.getCallSession(msmeCallRef.lock());
        Map<String, CallListener> delegates = getDelegates(call);

        for (CallListener delegate : delegates.values()) {
            if (delegate != null) {
                try {
                    delegate.onCallConnected(call);
                } catch (Exception e) {
                    CommonLog.verboseWithThrowable(tag, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callHoldByRemote(MSMECallRef msmeCallRef, long code) {
        CommonLog.verbose(tag, "callHoldByRemote");
        CallSession call = CallSession.getCallSession(msmeCallRef.lock());
        Map<String, CallListener> delegates = getDelegates(call);

        for (CallListener delegate : delegates.values()) {
            if (delegate != null) {
                try {
                    delegate.onCallRinging(call);
                } catch (Exception e) {
                    CommonLog.verboseWithThrowable(tag, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callUnHoldByRemote(MSMECallRef msmeCallRef, long code) {
        CommonLog.verbose(tag, "callUnHoldByRemote");
        CallSession call = CallSession.getCallSession(msmeCallRef.lock());
        Map<String, CallListener> delegates = getDelegates(call);

        for (CallListener delegate : delegates.values()) {
            if (delegate != null) {
                try {
                    delegate.onCallHeld(call);
                } catch (Exception e) {
                    CommonLog.verboseWithThrowable(tag, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callMuted(MSMECallRef msmeCallRef, long code) {
        CommonLog.verbose(tag, "callMuted");
        CallSession call = CallSession.getCallSession(msmeCallRef.lock());
        Map<String, CallListener> delegates = getDelegates(call);

        // listeners are not notified of this event
        for (CallListener delegate : delegates.values()) {
        }
    }

    @Override
    public void callUnmuted(MSMECallRef msmeCallRef, long code) {
        CommonLog.verbose(tag, "callUnmuted");
        CallSession call = CallSession.getCallSession(msmeCallRef.lock());
        Map<String, CallListener> delegates = getDelegates(call);

        // listeners are not notified of this event
        for (CallListener delegate : delegates.values()) {
        }
    }

    @Override
    public void callStartPlayingFilePlayback(MSMECallRef msmeCallRef, long code) {
        CommonLog.verbose(tag, "callStartPlayingFilePlayback");
        CallSession call = CallSession.getCallSession(msmeCallRef.lock());
        Map<String, CallListener> delegates = getDelegates(call);

        for (CallListener delegate : delegates.values()) {
            if (delegate != null) {
                try {
                    delegate.onCallResumed(call);
                } catch (Exception e) {
                    CommonLog.verboseWithThrowable(tag, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callRestartPlayingFilePlayback(MSMECallRef msmeCallRef, long code) {
        CommonLog.verbose(tag, "callRestartPlayingFilePlayback");
        CallSession call = CallSession.getCallSession(msmeCallRef.lock());
        Map<String, CallListener> delegates = getDelegates(call);

        for (CallListener delegate : delegates.values()) {
            if (delegate != null) {
                try {
                    delegate.onCallTerminated(call);
                } catch (Exception e) {
                    CommonLog.verboseWithThrowable(tag, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callFailedToPlayFilePlayback(MSMECallRef msmeCallRef, long code) {
        CommonLog.verbose(tag, "callFailedToPlayFilePlayback");
        CallSession call = CallSession.getCallSession(msmeCallRef.lock());
        Map<String, CallListener> delegates = getDelegates(call);

        for (CallListener delegate : delegates.values()) {
            if (delegate != null) {
                try {
                    delegate.onCallReconnecting(call);
                } catch (Exception e) {
                    CommonLog.verboseWithThrowable(tag, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callBeginTalking(MSMECallRef msmeCallRef, long code) {
        CommonLog.verbose(tag, "callBeginTalking");
        CallSession call = CallSession.getCallSession(msmeCallRef.lock());
        Map<String, CallListener> delegates = getDelegates(call);

        for (CallListener delegate : delegates.values()) {
            if (delegate != null) {
                try {
                    delegate.onCallIncoming(call);
                } catch (Exception e) {
                    CommonLog.verboseWithThrowable(tag, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callTerminated(MSMECallRef msmeCallRef, long code, StringMap stringMap) {
        CommonLog.verbose(tag, "callTerminated with code:" +code );
        // The session is looked up once and reused both for the audio-route change and for the
        // listener calls.
        M800Call call = CallSession.getCallSession(msmeCallRef.lock());
        // getCallee() is called on the result of getCallSession without a null check.
        CommonLog.verbose(tag, "callTerminated - setCommuicationMode to false for call " + call.getCallee());
        // Passes false for both flags with this call's callee, the log text calling this switching
        // communication mode off; it runs before any listener is notified, so listeners already
        // see the route released.
        ClientFactory.getCallEngine().setAudioRoute(false , false, call.getCallee());
        // The engine's StringMap is converted once and the same Map instance is handed to every
        // listener.
        Map<String, String> pMap = TypeConverter.toMap(stringMap);
        Map<String, CallListener> delegates = getDelegates(call);

        for (CallListener delegate : delegates.values()) {
            if (delegate != null) {
                try {
                    // The long code is narrowed to int for listeners; a value outside the int
                    // range wraps, for example 4294967297L becomes 1.
                    delegate.onCallEventReceived(call, (int)code, pMap);
                } catch (Exception e) {
                    CommonLog.verboseWithThrowable(tag, "callTerminated", e);
                }
            }
        }
    }

    @Override
    public void callDial(MSMECallRef msmeCallRef, long code) {
        CommonLog.verbose(tag, "callDial");
        CallSession call = CallSession.getCallSession(msmeCallRef.lock());
        Map<String, CallListener> delegates = getDelegates(call);

        for (CallListener delegate : delegates.values()) {
            if (delegate != null) {
                try {
                    delegate.onCallAnswering(call);
                } catch (Exception e) {
                    CommonLog.verboseWithThrowable(tag, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callWillStartMedia(MSMECallRef msmeCallRef, long code) {
        CommonLog.verbose(tag, "callWillStartMedia");
        // As in callTerminated, the session is used both for the audio route and for dispatch.
        M800Call call = CallSession.getCallSession(msmeCallRef.lock());
        CommonLog.verbose(tag, "callWillStartMedia - setCommuicationMode to true for call " + call.getCallee());
        // Passes true for the first flag and false for the second, the log text calling this
        // switching communication mode on for this callee, before listeners are told media is
        // starting.
        ClientFactory.getCallEngine().setAudioRoute(true , false, call.getCallee());
        Map<String, CallListener> delegates = getDelegates(call);

        for (CallListener delegate : delegates.values()) {
            if (delegate != null) {
                try {
                    delegate.onCallRemoteHeld(call);
                } catch (Exception e) {
                    CommonLog.verboseWithThrowable(tag, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callEstablishing(MSMECallRef msmeCallRef, long code) {
        CommonLog.verbose(tag, "callEstablishing");
        CallSession call = CallSession.getCallSession(msmeCallRef.lock());
        Map<String, CallListener> delegates = getDelegates(call);

        for (CallListener delegate : delegates.values()) {
            if (delegate != null) {
                try {
                    delegate.onCallOutgoing(call);
                } catch (Exception e) {
                    CommonLog.verboseWithThrowable(tag, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callAnswering(MSMECallRef msmeCallRef, long code) {
        CommonLog.verbose(tag, "callAnswering");
        CallSession call = CallSession.getCallSession(msmeCallRef.lock());
        Map<String, CallListener> delegates = getDelegates(call);

        // listeners are not notified of this event
        for (CallListener delegate : delegates.values()) {
        }
    }

    @Override
    public void callAnswered(MSMECallRef msmeCallRef, long code) {
        CommonLog.verbose(tag, "callAnswered");
        CallSession call = CallSession.getCallSession(msmeCallRef.lock());
        Map<String, CallListener> delegates = getDelegates(call);

        // listeners are not notified of this event
        for (CallListener delegate : delegates.values()) {
        }
    }

    @Override
    public void callProgress(MSMECallRef msmeCallRef, long code, StringMap stringMap) {
        CommonLog.verbose(tag, "callProgress");
        CallSession call = CallSession.getCallSession(msmeCallRef.lock());
        // Converted once per event and shared by every listener, like the map in callTerminated.
        Map<String, String> pMap = TypeConverter.toMap(stringMap);
        Map<String, CallListener> delegates = getDelegates(call);

        for (CallListener delegate : delegates.values()) {
            if (delegate != null) {
                try {
                    // Same narrowing of the long code to int as in callTerminated.
                    delegate.onCallInfoReceived(call, (int)code, pMap);
                } catch (Exception e) {
                    CommonLog.verboseWithThrowable(tag, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callWillDestroy(MSMECallRef msmeCallRef, long code) {
        CommonLog.verbose(tag, "callWillDestroy");
        CallSession call = CallSession.getCallSession(msmeCallRef.lock());
        Map<String, CallListener> delegates = getDelegates(call);

        for (CallListener delegate : delegates.values()) {
            if (delegate != null) {
                try {
                    delegate.onCallIdle(call);
                } catch (Exception e) {
                    CommonLog.verboseWithThrowable(tag, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void networkQualityReport(MSMECallRef msmeCallRef, long quality) {
        CommonLog.verbose(tag, "networkQualityReport");
        CallSession call = CallSession.getCallSession(msmeCallRef.lock());
        Map<String, CallListener> delegates = getDelegates(call);

        for (CallListener delegate : delegates.values()) {
            if (delegate != null) {
                try {
                    // The quality value is passed through as a long without any conversion or
                    // range check.
                    delegate.onCallDurationUpdated(call, quality);
                } catch (Exception e) {
                    CommonLog.verboseWithThrowable(tag, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callNewMediaOffer(MSMECallRef msmeCallRef, EMsmeMediaType eMsmeMediaType, boolean enabled) {
        CommonLog.verbose(tag, "callNewMediaOffer");
        CallSession call = CallSession.getCallSession(msmeCallRef.lock());
        Map<String, CallListener> delegates = getDelegates(call);

        for (CallListener delegate : delegates.values()) {
            if (delegate != null) {
                try {
                    // The media type and flag from the engine are forwarded unchanged.
                    delegate.onMediaStateChanged(call, eMsmeMediaType, enabled);
                } catch (Exception e) {
                    CommonLog.verboseWithThrowable(tag, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callEvLocalSurfaceViewCreated(MSMECallRef msmeCallRef, Object view) {
        CommonLog.verbose(tag, "callEvLocalSurfaceViewCreated");
        CallSession call = CallSession.getCallSession(msmeCallRef.lock());
        Map<String, CallListener> delegates = getDelegates(call);

        for (CallListener delegate : delegates.values()) {
            if (delegate != null) {
                try {
                    // The engine hands the view as Object; the cast sits inside the try, so a view
                    // that is not a SurfaceView throws ClassCastException for each listener, which
                    // is caught and logged, and no listener receives it.
                    delegate.onLocalVideoReady(call, (SurfaceView)view);
                } catch (Exception e) {
                    CommonLog.verboseWithThrowable(tag, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callEvRemoteSurfaceViewCreated(MSMECallRef msmeCallRef, Object view) {
        CommonLog.verbose(tag, "callEvRemoteSurfaceViewCreated");
        CallSession call = CallSession.getCallSession(msmeCallRef.lock());
        Map<String, CallListener> delegates = getDelegates(call);

        for (CallListener delegate : delegates.values()) {
            if (delegate != null) {
                try {
                    // Same cast handling as for the local view: a wrong type is logged per
                    // listener rather than thrown to the engine.
                    delegate.onRemoteVideoReady(call, (SurfaceView)view);
                } catch (Exception e) {
                    CommonLog.verboseWithThrowable(tag, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callReconnecting(MSMECallRef msmeCallRef, int attempts, boolean isInitiator) {
        CommonLog.verbose(tag, "callReconnecting - attempts: " + attempts + "isPeer: " + isInitiator);
        CallSession call = CallSession.getCallSession(msmeCallRef.lock());
        Map<String, CallListener> delegates = getDelegates(call);

        for (CallListener delegate : delegates.values()) {
            if (delegate != null) {
                try {
                    // The attempt count and initiator flag from the engine are forwarded
                    // unchanged; the log prints the flag as isPeer.
                    delegate.onCallMuteChanged(call, attempts, isInitiator);
                } catch (Exception e) {
                    CommonLog.verboseWithThrowable(tag, "Executing delegate failed:", e);
                }
            }
        }
    }

    @Override
    public void callFailedToReconnect(MSMECallRef msmeCallRef, int code) {
        CommonLog.verbose(tag, "callFailedToReconnect");
        CallSession call = CallSession.getCallSession(msmeCallRef.lock());
        Map<String, CallListener> delegates = getDelegates(call);

        for (CallListener delegate : delegates.values()) {
            if (delegate != null) {
                try {
                    // The int code is forwarded as is, with no narrowing needed.
                    delegate.onCallStatusChanged(call, code);
                } catch (Exception e) {
                    CommonLog.verboseWithThrowable(tag, "Executing delegate failed:", e);
                }
            }
        }
    }

    // End Implementation of MSMECallDelegate

}
