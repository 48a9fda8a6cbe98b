/*
 * A social incoming-file notification that relies entirely on the base class.
 */
package com.elvavo.notification;

public class IncomingFileSocialNotification extends PushNotification {

	public IncomingFileSocialNotification(){
		super();
	}
}
