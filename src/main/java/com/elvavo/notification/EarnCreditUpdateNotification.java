/*
 * Exposes the top-up amount, read as a double, or 0.0 when absent.
 */
package com.elvavo.notification;

public class EarnCreditUpdateNotification extends PushNotification {

	public EarnCreditUpdateNotification() {
		super();
	}

	public double getTopupValue() {
		return bundle.getDouble("topupValue");
	}
}
