/*
 * A payment activation code notification that relies entirely on the base class.
 */
package com.elvavo.notification;

public class PaymentActivationCodeNotification extends PushNotification {

	public PaymentActivationCodeNotification() {
		super();
	}

}
