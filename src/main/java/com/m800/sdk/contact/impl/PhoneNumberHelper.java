package com.m800.sdk.contact.impl;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvavo.ElvavoLog;
import com.elvavo.database.DatabaseObjectFactory;

/**
 * Helper class to parse region code, country calling code and phone number from
 * given phone number string with country calling code prefix.
 */
public class PhoneNumberHelper {
	
	private static final String logTag = PhoneNumberHelper.class.getSimpleName();
	
	static boolean isPhoneNumber(String phoneNumber) {
		// Null or empty is false. Otherwise the whole string must match Patterns.PHONE, which
		// allows separators such as spaces, dashes and parentheses.
		if (TextUtils.isEmpty(phoneNumber))
			return false;
		
		return phoneNumber.matches(Patterns.PHONE.toString());
	}
	
	/**
	 * Parse given phone number string into region code, national country code and national number.
	 * 
	 * @param phoneNumber canonical phone number, i.e. "+" followed by country calling code and national number
	 * @return parsed region code, national country code and national number or empty bundle if phone number is invalid.
	 */
	static Bundle parsePhoneNumber(String phoneNumber) {
		// Absent keys mean unknown, and a parse failure leaves the bundle empty. The default
		// region is "", so only "+"-prefixed input parses. For example, "+14155550100" gives
		// NationCode 1, NationalNumber 4155550100 and RegionCode "US".
		final Bundle data = new Bundle();
		String regionCode = "";
		int nationCode = 0;
		long nationalNumber = -1;
		
		final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		
		try {
			Phonenumber.PhoneNumber number = util.parse(phoneNumber, "");
			nationalNumber = number.getNationalNumber();
			nationCode = number.getCountryCode();
			
			if (nationCode != 0)
				regionCode = util.getRegionCodeForCountryCode(nationCode);
			
		} catch (Exception e) {
			ElvavoLog.errorWithThrowable(logTag, "error on parsePhoneNumber", e);
		}
		
		if (nationalNumber != -1)
			data.putLong(PhoneNumberValue.NationalNumber.name(), nationalNumber);
		if (nationCode != 0)
			data.putInt(PhoneNumberValue.NationCode.name(), nationCode);
		if (!TextUtils.isEmpty(regionCode))
			data.putString(PhoneNumberValue.RegionCode.name(), regionCode);
		
		return data;
	}
	
	static boolean isContact(String phoneNumber) {
		// Null or empty is false. Otherwise the string goes unchanged to getElvavoUser, the lookup
		// deleteContact performs with a JID.
		if (TextUtils.isEmpty(phoneNumber))
			return false;
		
		return (DatabaseObjectFactory.ElvavoUserDao.getElvavoUser(phoneNumber) != null);
	}
}
