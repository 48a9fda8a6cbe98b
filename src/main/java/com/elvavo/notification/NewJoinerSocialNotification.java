/*
 * A social new-joiner notification that relies entirely on the base class.
 */
package com.elvavo.notification;

public class NewJoinerSocialNotification extends PushNotification {

	public NewJoinerSocialNotification(){
		super();
	}
}
