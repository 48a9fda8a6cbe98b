package com.elvavo.notification;

/**
 * Created for the MisssedCallSocial type.
 */
public class MissedCallSocialNotification extends MissedCallNotification {
	
	/**
	 * (String) The social type of caller
	 */
	private static String socialTypeKey = "socialType";
	/**
	 * (String) The social id of caller
	 */
	private static String socialIdKey = "socialId";
	
	public MissedCallSocialNotification() {
		super();
	}
}
