/*
 * Parses a phone string with libphonenumber, using the user's stored region code as the default
 * region for numbers written without an international prefix; returns null when parsing fails.
 */
package com.elvavo.utils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvavo.database.ElvavoDatabase;

public class PhoneNumberParser {

	public static Phonenumber.PhoneNumber parsePhoneNumber(String phoneString) {
		Phonenumber.PhoneNumber number = null;
		String countryCode = ElvavoDatabase.UserSettings.getRegionCode();

		try {
			number = PhoneNumberUtil.getInstance().parse(phoneString,
					countryCode);
		} catch (NumberParseException e) {
			// Returns null when the number cannot be parsed
		}

		return number;
	}

}
