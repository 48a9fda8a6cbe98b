/*
 * Exposes one phone number of a device contact with its user flag.
 */
package com.m800.sdk.contact;

import java.io.Serializable;

public interface IM800NativeContactPhoneNumber extends Serializable {

    String getPhoneNumber();

    boolean isM800User();
}
