/*
 * Reads balance details from the bundle that fromMap fills: balance, currency and expiration date
 * as strings, and account and credit status as ints.
 */
package com.elvavo.notification;

public class BalanceInfoNotification extends PushNotification {

	public BalanceInfoNotification() {
		super();
	}

	public String getBalance() {
		return bundle.getString("balance");
	}

	public String getCurrency() {
		return bundle.getString("currency");
	}

	public String getExpirationDate() {
		return bundle.getString("expirationDate");
	}

    public int getAccountStatus() {
        // The status may be stored as an Integer or a numeric String; a missing key or any other
        // type gives -1, and a non-numeric string makes Integer.valueOf throw
        // NumberFormatException.
        final Object obj = bundle.get("accountStatus");

        if (obj instanceof Integer) {
            return (Integer) obj;
        } else if (obj instanceof String) {
            return Integer.valueOf((String) obj);
        }

        return -1;
    }
    
    public int getCreditStatus() {
        // This uses the same conversion as getAccountStatus, on the creditStatus key.
        final Object obj = bundle.get("creditStatus");

        if (obj instanceof Integer) {
            return ((Integer) obj).intValue();
        } else if (obj instanceof String) {
            return Integer.valueOf((String) obj).intValue();
        }

        return -1;
    }
	
}
