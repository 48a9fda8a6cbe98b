// Stand-in for the call engine's native binding (SWIG classes of libmsmeVie, not served). It is the
// call audio device: calls go through their states as the SDK and the far end (msme.far) drive
// them, with no media.
package com.m800.msme.jni;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * One call. It moves through its states as the SDK drives it: dial (outgoing, ringing), answer
 * (answering, talking), hold (held and back), hangup or reject (ended). Each change is told to the
 * call's delegates and to the audio unit, which plays the tones. No media flows.
 * <p>
 * The far end of an outgoing call does what the device setting {@code msme.far} says: a number of
 * milliseconds after which it answers (the call talks), {@code busy} (it turns the call down after
 * three seconds: 486 Busy Here) or {@code none} (it rings until the engine gives up after a minute:
 * 408 Request Timeout). Without the setting it answers after 2000 ms. Its ringing is told as a 180 progress.
 * The far end's events come on the main thread.
 */
public class MSMECall {
    private final MSMEClient client;
    final MSMECallRef ref = new MSMECallRef(this);
    private final List<MSMECallDelegate> delegates = new ArrayList<MSMECallDelegate>();
    private final String callId;
    private final String pushCallId;
    private final MSMECallDirection direction;
    private final String remoteUsername;
    private final String remoteCarrier;
    private MSMECallState state = MSMECallState.Idle;
    private int statusCode;
    private int startTime;
    private int startTalkingTime;
    private int endTime;
    private boolean iceEnabled;
    private static final long BUSY_MILLIS = 3000L;
    private static final long NO_ANSWER_MILLIS = 60000L;

    MSMECall(MSMEClient client, String callId, String pushCallId, MSMECallDirection direction,
             String remoteUsername, String remoteCarrier) {
        this.client = client;
        this.callId = callId;
        this.pushCallId = pushCallId;
        this.direction = direction;
        this.remoteUsername = remoteUsername;
        this.remoteCarrier = remoteCarrier;
        this.startTime = now();
    }

    public synchronized void addCallDelegate(MSMECallDelegate delegate) {
        for (MSMECallDelegate d : delegates) {
            if (d.uniqueKey().equals(delegate.uniqueKey())) {
                return;
            }
        }
        delegates.add(delegate);
    }

    public void dial() {
        if (state != MSMECallState.Idle || direction != MSMECallDirection.Outgoing) {
            return;
        }
        setState(MSMECallState.Outgoing);
        for (MSMECallDelegate d : delegates()) {
            d.callDial(ref, 0);
        }
        for (MSMECallDelegate d : delegates()) {
            d.callEstablishing(ref, 0);
        }
        String far = System.getProperty("msme.far", "2000");
        if ("busy".equals(far)) {
            later(BUSY_MILLIS, () -> end(486, "Busy Here"));
            return;
        }
        later(0, () -> {
            for (MSMECallDelegate d : delegates()) {
                d.callProgress(ref, 180, new StringMap());
            }
        });
        if ("none".equals(far)) {
            later(NO_ANSWER_MILLIS, () -> end(408, "Request Timeout"));
        } else {
            later(Long.parseLong(far), this::answeredByFarEnd);
        }
    }

    /** Runs what the far end does after the delay, while the call still rings. */
    private void later(long millis, Runnable farEnd) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (state == MSMECallState.Outgoing) {
                farEnd.run();
            }
        }, millis);
    }

    private void answeredByFarEnd() {
        for (MSMECallDelegate d : delegates()) {
            d.callWillStartMedia(ref, 0);
        }
        beginTalking();
    }

    private void beginTalking() {
        startTalkingTime = now();
        setState(MSMECallState.Talking);
        for (MSMECallDelegate d : delegates()) {
            d.callBeginTalking(ref, 0);
        }
    }

    public void answer() {
        if (state != MSMECallState.Incoming) {
            return;
        }
        setState(MSMECallState.Answering);
        for (MSMECallDelegate d : delegates()) {
            d.callAnswering(ref, 0);
        }
        for (MSMECallDelegate d : delegates()) {
            d.callWillStartMedia(ref, 0);
        }
        for (MSMECallDelegate d : delegates()) {
            d.callAnswered(ref, 0);
        }
        beginTalking();
    }

    /** Puts a talking call on hold, or takes a held one back. */
    public void hold() {
        if (state == MSMECallState.Talking) {
            setState(MSMECallState.LocalHold);
            for (MSMECallDelegate d : delegates()) {
                d.callHoldByLocal(ref, 0);
            }
        } else if (state == MSMECallState.LocalHold) {
            setState(MSMECallState.Talking);
            for (MSMECallDelegate d : delegates()) {
                d.callUnholdByLocal(ref, 0);
            }
        }
    }

    public void hangup() {
        end(0, "hangup");
    }

    public void reject(String reason) {
        if (state != MSMECallState.Incoming) {
            return;
        }
        end(486, reason);
    }

    public void enableICE(boolean enabled) {
        iceEnabled = enabled;
    }

    private void end(int code, String reason) {
        if (state == MSMECallState.Terminating) {
            return;
        }
        statusCode = code;
        endTime = now();
        setState(MSMECallState.Terminating);
        StringMap params = new StringMap();
        params.set("Code", String.valueOf(code));
        if (reason != null) {
            params.set("reason", reason);
        }
        for (MSMECallDelegate d : delegates()) {
            d.callTerminated(ref, code, params);
        }
        for (MSMECallDelegate d : delegates()) {
            d.callWillDestroy(ref, code);
        }
        client.remove(this);
    }

    void setState(MSMECallState newState) {
        state = newState;
        MSMEAudio.getAudioRef().onCallState(newState, direction);
    }

    public MSMECallState state() { return state; }
    public MSMECallDirection direction() { return direction; }
    public MSMECallType callType() { return remoteCarrier != null ? MSMECallType.Onnet : MSMECallType.Offnet; }
    public String callId() { return callId; }
    public String pushCallId() { return pushCallId; }
    public String remoteUsername() { return remoteUsername; }
    public String remoteCarrier() { return remoteCarrier; }
    public int statusCode() { return statusCode; }
    public int getStartTimeInSecSince1970() { return startTime; }
    public int getStartTalkingTimeInSecSince1970() { return startTalkingTime; }
    public int getEndTimeInSecSince1970() { return endTime; }

    private synchronized List<MSMECallDelegate> delegates() {
        return new ArrayList<MSMECallDelegate>(delegates);
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }
}
