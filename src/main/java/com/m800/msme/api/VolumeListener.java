/*
 * Callback that receives a new volume value as an int.
 */
package com.m800.msme.api;

public abstract interface VolumeListener
{
  public abstract void onVolumeChanged(int volume);
}
