/*
 * An incoming-message notification that relies entirely on the base class.
 */
package com.elvavo.notification;

public class IncomingMessageNotification extends PushNotification {
	
	public IncomingMessageNotification() {
		super();
	}

}
