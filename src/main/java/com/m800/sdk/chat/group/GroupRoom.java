/*
 * Subtype of IM800ChatRoom that declares no additional members of its own.
 */
package com.m800.sdk.chat.group;

import com.m800.sdk.chat.IM800ChatRoom;

public interface GroupRoom extends IM800ChatRoom
{





}
