package com.elvavo.notification;

/**
 * Predicate over push notifications.
 */
public interface NotificationFilter {
	
	/**
	 * True if it matches notification filter.
	 */
	boolean matches(PushNotification notification);
}
