package cn.com.jallatec.xiaoka.callback.impl;

import cn.com.jallatec.xiaoka.callback.CallInfo;
import cn.com.jallatec.xiaoka.constant.CallState;
import cn.com.jallatec.xiaoka.constant.CallType;

/**
 * Default implementation for {@link CallInfo}. Starts with no call and no type.
 */
public class DefaultCallInfo implements CallInfo {
	// members
	private CallState callState = CallState.NOT_CALL;
	private CallType callType;

	/**
	 * A call is active while it is being placed, rings or is connected.
	 */
	@Override
	public boolean isActive() {
		return callState != null && callState != CallState.NOT_CALL;
	}

	@Override
	public void setCallState(CallState state) {
		this.callState = state;
	}

	@Override
	public CallState getCallState() {
		return callState;
	}

	@Override
	public void setCallType(CallType type) {
		this.callType = type;
	}

	@Override
	public CallType getCallType() {
		return callType;
	}
}
