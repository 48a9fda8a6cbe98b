/*
 * Computes whole years of age from a "year-month-day" birthday string against a given calendar
 * day, or against the current day through the one-argument overload.
 */
package com.elvavo.utils;

import com.google.common.base.Strings;
import com.elvavo.ElvavoLog;

import java.util.Calendar;

public class AgeUtils {
	public static int calculateAge(String birthday) {
		return calculateAge(birthday, Calendar.getInstance());
	}
	
	public static int calculateAge(String birthday, Calendar today) {
		int age = 0;
		
		if (Strings.isNullOrEmpty(birthday)) {
			ElvavoLog.debug("birthday is null , return 0");
			return age;
		}
		
		Calendar dob = Calendar.getInstance();

		// There must be at least three numeric parts, or the array index or parseInt throws and
		// the exception reaches the caller.
		String[] dobAry = birthday.split("-");
		int month = Integer.parseInt(dobAry[1]);

		// A month outside 1 to 12 is treated as January, and valid months become zero-based for
		// Calendar.
		if (month < 1 || month > 12) {// invalid month
			month = 0;
		} else {
			month--;
		}

		dob.set(Integer.parseInt(dobAry[0]), month, Integer.parseInt(dobAry[2]));

		int todayYear = today.get(Calendar.YEAR);
		int todayMonth = today.get(Calendar.MONTH);
		int todayDate = today.get(Calendar.DATE);

		int dobYear = dob.get(Calendar.YEAR);
		int dobMonth = dob.get(Calendar.MONTH);
		int dobDate = dob.get(Calendar.DATE);

		// Example: birth month 5, day 20, and today month 5, day 19, 24 years later gives 24, then
		// one less, 23.
		age = todayYear - dobYear;
		// not reach birthday yet
		if ((todayMonth < dobMonth) || (todayMonth == dobMonth && todayDate < dobDate)) {
			age--;
		}

		return age;
	}
}
