/*
 * An incoming-file notification that relies entirely on the base class.
 */
package com.elvavo.notification;

public class IncomingFileNotification extends PushNotification {
	
	public IncomingFileNotification() {
		super();
	}
}
