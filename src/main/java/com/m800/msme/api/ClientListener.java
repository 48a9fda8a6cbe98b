/*
 * Callbacks a client sends to its listeners; most carry the client plus a Bundle of details, and
 * an incoming call comes with its header map.
 */
package com.m800.msme.api;

import android.os.Bundle;

import com.m800.msme.jni.StringMap;

public abstract interface ClientListener
{
  public abstract void onClientInfo(M800Client client, Bundle info);

  public abstract void onClientStatus(M800Client client, int status, Bundle info);

  public abstract void onNotification(M800Client client, Bundle info);

  public abstract void onClientEvent(M800Client client, long first, long second, short code, boolean flag);

  public abstract void onPushReceived(M800Client client, Bundle pushInfo);

  /**
   * Headers arrive as the native StringMap type, not as a Java Map.
   */
  public abstract void onIncomingCall(M800Client client, IncomingCall call, StringMap headers);
}
