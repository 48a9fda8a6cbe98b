/*
 * Contract for call tracking: getter and setter pairs for the call type, call state and
 * audio-channel flag, plus an isCalling query.
 */
package cn.com.jallatec.xiaoka.interfaces;

import cn.com.jallatec.xiaoka.constant.CallState;
import cn.com.jallatec.xiaoka.constant.CallType;

public interface ICallManager {
   public CallType getCallType();

    public void setCallType(CallType callType);

    public CallState getCallState();

    public void setCallState(CallState callState);

    public boolean isCallOnAudioChannel();

    public boolean isCalling();

    public void setCallOnAudioChannel(boolean isCallOnAudioChannel);
}
