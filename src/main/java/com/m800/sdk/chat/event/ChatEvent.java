/*
 * Empty marker interface that declares no members for implementors to provide.
 */
package com.m800.sdk.chat.event;

public interface ChatEvent {



}
