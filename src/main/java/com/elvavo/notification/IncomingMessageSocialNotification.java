/*
 * A social incoming-message notification that relies entirely on the base class.
 */
package com.elvavo.notification;

public class IncomingMessageSocialNotification extends PushNotification {
	
	public IncomingMessageSocialNotification() {
		super();
	}

}
