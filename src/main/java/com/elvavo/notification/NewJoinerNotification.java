/*
 * A new-joiner notification that relies entirely on the base class.
 */
package com.elvavo.notification;

public class NewJoinerNotification extends PushNotification {
	
	
	public NewJoinerNotification() {
		super();
	}

}
