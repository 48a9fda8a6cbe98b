/*
 * The social incoming-call variant, which adds no members of its own.
 */
package com.elvavo.notification;

public class IncomingCallSocialNotification extends IncomingCallNotification {
	public IncomingCallSocialNotification() {
		super();
	}
}
