package cn.com.jallatec.xiaoka.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the text out of a dictation result. The result is JSON with one entry per word in "ws";
 * each entry lists its candidates in "cw", and the first candidate's "w" is the word heard.
 */
public class SpeechResultParser {

	public static String parseSpeechResult(String json) {
		StringBuilder text = new StringBuilder();
		try {
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONArray candidates = words.getJSONObject(i).getJSONArray("cw");
				if (candidates.length() > 0) {
					text.append(candidates.getJSONObject(0).optString("w"));
				}
			}
		} catch (Exception e) {
			LogUtils.error("SpeechResultParser " + e);
		}
		return text.toString();
	}
}
