/*
 * A social alert notification that uses only the base type, message and attributes.
 */
package com.elvavo.notification;

public class SocialAlertNotification extends PushNotification{
	
	public SocialAlertNotification(){
		super();
	}
}
