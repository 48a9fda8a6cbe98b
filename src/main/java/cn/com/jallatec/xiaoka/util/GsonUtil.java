/*
 * Shares one Gson instance for the app's JSON conversions.
 */
package cn.com.jallatec.xiaoka.util;

import com.google.gson.Gson;

/**
 * Gson conversion; a text that does not parse gives null.
 */
public class GsonUtil {
	private static final Gson gson = new Gson();

	public static <T> T fromJson(String json, Class<T> classOfT) {
		// Blank input gives null without calling Gson.
		if (StringUtil.isBlank(json)) {
			return null;
		}
		try {
			return gson.fromJson(json, classOfT);
		} catch (Exception e) {
			LogUtils.error("GsonUtil.fromJson " + classOfT.getSimpleName() + ": " + e);
			return null;
		}
	}

	public static String toJson(Object src) {
		return gson.toJson(src);
	}
}
