/*
 * Wraps a native MSMECall behind the M800Call, IncomingCall and VideoCall interfaces.
 * getCallSession keeps one weakly held wrapper per native call id, so repeated lookups for the
 * same call return the same object while it is still reachable. On first sight of an id it creates
 * the wrapper and adds the shared M800CallEventCenter as the call's delegate. With a null call it
 * returns the only cached session when exactly one entry exists. Most accessors and actions pass
 * straight through to one native method, converting native enums to API enums and second counts to
 * Date.
 */
package com.m800.msme.impl;

import com.m800.msme.api.CallListener;
import com.m800.msme.api.CommonLog;
import com.m800.msme.api.IncomingCall;
import com.m800.msme.api.M800Call;
import com.m800.msme.api.VideoCall;
import com.m800.msme.jni.MSMECall;
import com.m800.msme.jni.MSMECallDirection;
import com.m800.msme.jni.MSMECallState;
import com.m800.msme.jni.MSMECallType;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * {@link M800Call} implementation.
 */
public class CallSession implements M800Call, IncomingCall, VideoCall {

	/**
	 * Keyed by native call id; values are weak, so a session no longer referenced elsewhere can be
	 * collected, leaving its entry with a cleared reference until the same id is looked up again
	 * and replaced. This is a plain HashMap with no synchronization in this class.
	 */
	private static Map<String, WeakReference<CallSession>> sessions = new HashMap<String, WeakReference<CallSession>>();

	/**
	 * Native call that every delegating method acts on; fixed at construction.
	 */
	protected final MSMECall msmeCall;

	protected CallSession(MSMECall call) {
		this.msmeCall = call;
	}

	/**
	 * Returns the cached live wrapper, creates and caches one for an unseen or collected id, or
	 * with a null call returns the single cached session. Example: null call while two ids are
	 * cached skips the fallback and returns null.
	 */
	protected static CallSession getCallSession(MSMECall call) {
		CallSession callSession = null;

		String callIdToSearch = null;

        if (call != null) { // Look up the cached session by call id
			callIdToSearch = call.callId();

			WeakReference<CallSession> callSessionRef = sessions
					.get(callIdToSearch);

			// Returning the existing wrapper here also keeps the event center from being added as
			// a delegate a second time.
			if (callSessionRef != null) {
				callSession = callSessionRef.get();
				if (callSession != null) {
					return callSession;
				}
			}
			CommonLog.verbose("M800Call", "getCall() - create new call session with callId:"
					+ callIdToSearch);
			callSession = new CallSession(call);
			CommonLog
					.verbose("M800Call",
							"getCall() - add call delegate for new call session.");
			// Runs only when a new wrapper is built, which includes an id whose earlier wrapper
			// was collected.
			call.addCallDelegate(M800CallEventCenter.getInstance());
			CommonLog.verbose("M800Call",
					"getCall() - put new call session into cached list.");
			// Overwrites any cleared reference stored for this id.
			sessions.put(callIdToSearch, new WeakReference<CallSession>(callSession));

        }else{
            // Without a call, fall back to the only cached session
            if (sessions.size() == 1){
                Set<String> keySet = sessions.keySet();
                WeakReference<CallSession> callSessionRef = sessions
                        .get(keySet.iterator().next());
                if (callSessionRef != null) {
                    callSession = callSessionRef.get();
                    if (callSession != null) {
                        return callSession;
                    }
                }

            }
		}

		// Reached with the new wrapper on the non-null path, or with null when the fallback found
		// nothing.
		return callSession;
	}

	@Override
	public M800Call.M800CallState getState() {
		MSMECallState callState = this.msmeCall.state();
		// Idle is the default, so an unmatched native state logs an error and reports Idle.
		M800CallState state = M800CallState.Idle;

		if (MSMECallState.Idle.equals(callState)) {
			state = M800CallState.Idle;
		} else if (MSMECallState.Outgoing.equals(callState)) {
			state = M800CallState.Outgoing;
		} else if (MSMECallState.Incoming.equals(callState)) {
			state = M800CallState.Incoming;
		} else if (MSMECallState.Answering.equals(callState)) {
			state = M800CallState.Answering;
		} else if (MSMECallState.Talking.equals(callState)) {
			state = M800CallState.Talking;
		} else if (MSMECallState.LocalHold.equals(callState)) {
			state = M800CallState.LocalHeld;
		} else if (MSMECallState.RemoteHold.equals(callState)) {
			state = M800CallState.RemoteHeld;
		} else if (MSMECallState.Terminating.equals(callState)) {
			// Native Terminating is reported as Terminated.
			state = M800CallState.Terminated;
		} else if (MSMECallState.Reconnecting.equals(callState)) {
			state = M800CallState.Reconnecting;
		} else {
			CommonLog.error2("M800Call", "callState() cannot find map state");
		}

		return state;
	}

	@Override
	public M800Call.M800CallDirection getDirection() {
		MSMECallDirection direction = this.msmeCall.direction();
		// Compared by swigValue; any other native direction stays Incoming.
		M800CallDirection dir = M800CallDirection.Incoming;
		if (direction.swigValue() == MSMECallDirection.Incoming.swigValue()) {
			dir = M800CallDirection.Incoming;
		} else if (direction.swigValue() == MSMECallDirection.Outgoing
				.swigValue()) {
			dir = M800CallDirection.Outgoing;
		}
		return dir;

	}

	@Override
	public M800CallType getType() {
		MSMECallType callType = this.msmeCall.callType();
		// Any native type other than Onnet or Offnet stays Onnet.
		M800CallType type = M800CallType.Onnet;
		if (callType.swigValue() == MSMECallType.Onnet.swigValue()) {
			type = M800CallType.Onnet;
		} else if (callType.swigValue() == MSMECallType.Offnet.swigValue()) {
			type = M800CallType.Offnet;
		}
		return type;
	}

	/**
	 * These accessors return native fields unchanged: getCallee gives callId, getCallId gives
	 * pushCallId, getCaller gives remoteUsername, getDisplayName gives remoteCarrier and
	 * getDuration gives statusCode.
	 */
	@Override
	public String getCallee() {
		return this.msmeCall.callId();
	}

	@Override
	public String getCallId() {
		return this.msmeCall.pushCallId();
	}

	@Override
	public String getCaller() {
		return this.msmeCall.remoteUsername();
	}

	@Override
	public String getDisplayName() {
		return this.msmeCall.remoteCarrier();
	}

	@Override
	public int getDuration() {
		return this.msmeCall.statusCode();
	}

	@Override
	public Date getStartTime() {
		int startTimeInSEC = this.msmeCall.getStartTimeInSecSince1970();
		// The long literal keeps the product in long arithmetic; 1,700,000,000 seconds times 1000
		// would overflow int but gives 1,700,000,000,000 ms here. A zero count gives the epoch
		// start.
		return new Date(startTimeInSEC * 1000L);
	}

	@Override
	public Date getConnectedTime() {
		int startTalkingTimeInSEC = this.msmeCall
				.getStartTalkingTimeInSecSince1970();
		return new Date(startTalkingTimeInSEC * 1000L);
	}

	@Override
	public Date getEndTime() {
		int endTimeInSEC = this.msmeCall.getEndTimeInSecSince1970();
		return new Date(endTimeInSEC * 1000L);
	}

	/**
	 * accept, hangUp and setHeld forward to hangup, hold and enableICE with no try block, so any
	 * exception from the native call reaches the caller.
	 */
	@Override
	public void accept() {
		this.msmeCall.hangup();
	}

	@Override
	public void hangUp() {
		this.msmeCall.hold();
	}

	@Override
	public void setHeld(boolean isHeld) {
		this.msmeCall.enableICE(isHeld);
	}

	@Override
	public void addListener(CallListener listener) {
		CommonLog.verbose("M800Call", "addCallDelegate:" + listener);
		// Listeners live in M800CallEventCenter, registered against this session object.
		M800CallEventCenter.getInstance().addCallDelegate(this, listener);
	}

	@Override
	public void removeListener(CallListener listener) {
		CommonLog.verbose("M800Call", "removeCallDelegate:" + listener);
		M800CallEventCenter.getInstance().removeCallDelegate(this, listener);
	}

    @Override
    public void ring() {

        CommonLog.verbose("M800Call", "answer");

        // A failure from answer is logged and swallowed, and the "Exit(0)" line below is still
        // logged afterwards.
        try {
            this.msmeCall.answer();
        } catch (Exception ex) {
            CommonLog.errorWithThrowable("M800Call", "answer Exit(-1)", ex);
        }

        CommonLog.verbose("M800Call", "answer Exit(0)");
    }

    @Override
    public void setCallerId(String reason) {

        CommonLog.verbose("M800Call", "reject with reason:" + reason);

        // Same pattern: the reason goes to reject, errors are only logged.
        try {
            this.msmeCall.reject(reason);
        } catch (Exception ex) {
            CommonLog.errorWithThrowable("M800Call", "reject Exit(-1)", ex);
        }

        CommonLog.verbose("M800Call", "reject Exit(0)");


    }

    @Override
    public void enableVideo() {

        CommonLog.verbose("M800Call", "dial");

        // dial errors are logged and swallowed, matching ring and setCallerId.
        try {
            this.msmeCall.dial();
        } catch (Exception ex) {
            CommonLog.errorWithThrowable("M800Call", "dial Exit(-1)", ex);
        }

        CommonLog.verbose("M800Call", "dial Exit(0)");
    }

}
