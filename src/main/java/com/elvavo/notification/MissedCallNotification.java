package com.elvavo.notification;

/**
 * Created for the MissedCall type and is also the base of MissedCallSocialNotification.
 */
public class MissedCallNotification extends PushNotification {

	/**
	 * Elvavo Id of call
	 */
	private static String callIdKey = "callId";
	/**
	 * ID of caller
	 */
	private static String callerKey = "caller";
	/**
	 * The call message's badge count
	 */
	private static String badgeKey = "badge";
	/**
	 * ID callerName
	 */
	private static String callerNameKey = "callerName";

	public MissedCallNotification() {
		super();
	}
}
