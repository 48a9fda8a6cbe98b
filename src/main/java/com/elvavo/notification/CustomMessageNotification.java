/*
 * A custom message notification that uses only the base type, message and attributes.
 */
package com.elvavo.notification;

public class CustomMessageNotification extends PushNotification {
	public CustomMessageNotification() {
		super();
	}	
}
