/*
 * An incoming-call notification carrying the base type, message and attributes, plus private code
 * and key constants.
 */
package com.elvavo.notification;

public class IncomingCallNotification extends PushNotification {

	private final String 					callCode = "c";
	private final String 					socialCode = "s";	
	private final String 					fileCode = "f";
	private final String					messageCode = "n";

	private final String					badgeKey = "badge";
	
	public IncomingCallNotification() {
		super();
	}
	
}
