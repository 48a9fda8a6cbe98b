/*
 * Callbacks a call delivers to its registered listeners, each passing the call it concerns.
 * Lifecycle steps such as outgoing, ringing, connected, held and terminated get one method each.
 * Status, event and info arrive as plain ints, and event and info also carry string-keyed
 * parameter maps.
 */
package com.m800.msme.api;

import android.view.SurfaceView;

import com.m800.msme.jni.EMsmeMediaType;

import java.util.Map;

public abstract interface CallListener
{
  public abstract void onLocalVideoReady(M800Call call, SurfaceView view);

  public abstract void onRemoteVideoReady(M800Call call, SurfaceView view);

  public abstract void onCallStarted(M800Call call);

  public abstract void onCallStatusChanged(M800Call call, int status);

  public abstract void onCallEventReceived(M800Call call, int event, Map<String, String> params);

  public abstract void onCallInfoReceived(M800Call call, int info, Map<String, String> params);

  /**
   * Here the media type is a raw int, whereas onMediaStateChanged receives the typed
   * EMsmeMediaType value.
   */
  public abstract void onCallMuteChanged(M800Call call, int mediaType, boolean muted);

  public abstract void onCallOutgoing(M800Call call);

  public abstract void onCallIncoming(M800Call call);

  public abstract void onCallRinging(M800Call call);

  public abstract void onCallAnswering(M800Call call);

  public abstract void onCallConnected(M800Call call);

  public abstract void onCallReconnecting(M800Call call);

  public abstract void onCallTerminated(M800Call call);

  public abstract void onCallHeld(M800Call call);

  public abstract void onCallResumed(M800Call call);

  /**
   * This interface does not fix the duration's unit.
   */
  public abstract void onCallDurationUpdated(M800Call call, long duration);

  public abstract void onMediaStateChanged(M800Call call, EMsmeMediaType mediaType, boolean enabled);

  public abstract void onCallIdle(M800Call call);

  public abstract void onCallRemoteHeld(M800Call call);
}
