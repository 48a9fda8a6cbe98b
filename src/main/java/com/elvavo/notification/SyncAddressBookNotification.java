/*
 * An address-book sync request notification that relies entirely on the base class.
 */
package com.elvavo.notification;

public class SyncAddressBookNotification extends PushNotification {
	public SyncAddressBookNotification() {
		super();
	}
}
