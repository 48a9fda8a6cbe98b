/*
 * Every public method funnels into logMap, which gathers the title and entries into one string and
 * emits a single LogUtils.debug call.
 */
package cn.com.jallatec.xiaoka.util;

import java.util.Map;

/**
 * Logs request and response maps, one entry a line.
 */
public class MapLogUtil {

	public static void printMap(Map<String, ?> map) {
		logMap("", map);
	}

	public static void logRequest(String title, Map<String, ?> map) {
		logMap(title, map);
	}

	public static void logResponse(String title, Map<String, ?> map) {
		logMap(title, map);
	}

	private static void logMap(String title, Map<String, ?> map) {
		// A null title becomes empty and a null map adds " null", so logRequest("req", null) logs
		// "req null".
		StringBuilder sb = new StringBuilder(title == null ? "" : title);
		if (map == null) {
			sb.append(" null");
		} else {
			for (Map.Entry<String, ?> entry : map.entrySet()) {
				sb.append("\n").append(entry.getKey()).append("=").append(entry.getValue());
			}
		}
		LogUtils.debug(sb.toString());
	}
}
