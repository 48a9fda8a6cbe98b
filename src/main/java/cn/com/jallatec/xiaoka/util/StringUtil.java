/*
 * String emptiness and blankness checks and one HTML-entity replacement.
 */
package cn.com.jallatec.xiaoka.util;

public final class StringUtil {
	public static String replaceNbsp(String string) {
		// Every "&nbsp;" becomes a plain space. A null argument throws NullPointerException.
		if (string.contains("&nbsp;")) {
			string = string.replace("&nbsp;", " ");
		}
		return string;
	}

	public static final boolean isEmpty(String str) {
		// Also treats the literal texts "null" and "Null" as empty, but not "NULL" or a padded
		// form such as " null ".
		return null == str || "".equals(str.trim())|| str.equals("Null")|| str.equals("null");
	}

	public static final boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * Null, empty and whitespace-only text is blank.
	 */
	public static final boolean isBlank(String str) {
		return null == str || str.trim().length() == 0;
	}

	public static final boolean isNotBlank(String str) {
		return !isBlank(str);
	}
}
