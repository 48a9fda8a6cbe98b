/*
 * Contract for tracking the current call's state and type, plus an isActive query that has no
 * setter of its own.
 */
package cn.com.jallatec.xiaoka.callback;

import cn.com.jallatec.xiaoka.constant.CallState;
import cn.com.jallatec.xiaoka.constant.CallType;

/**
 * Define callback interface for CallInfo
 */
public interface CallInfo {

	boolean isActive();

	void setCallState(CallState state);

	CallState getCallState();

	void setCallType(CallType type);

	CallType getCallType();
}
