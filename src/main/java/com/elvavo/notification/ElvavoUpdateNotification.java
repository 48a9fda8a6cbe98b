package com.elvavo.notification;

/**
 * Created for ElvavoUpdate, including any type that starts with its name or alias.
 */
public class ElvavoUpdateNotification extends PushNotification {

	public ElvavoUpdateNotification() {
		super();
	}
	   
}
