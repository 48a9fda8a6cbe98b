// Stand-in for the iFlytek MSC speech SDK (com.iflytek.cloud), which no public registry serves.
package com.iflytek.cloud;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Semantic understanding is the vendor's cloud service. This stand-in understands the sentences of
 * the rule table understanding.json (on the class path beside it): the first rule with a pattern
 * that matches the whole text gives the service, its operation and the slots, filled from the
 * pattern's named groups, in the service's answer shape ({rc 0, service, operation, text,
 * semantic.slots}). A text no rule matches is answered as the service answers a text it does not
 * know (rc 4, the text given back), so the app's own command matching decides.
 */
public class TextUnderstander {
    private static JSONArray rules;
    private boolean destroyed;

    private TextUnderstander() {
    }

    public static TextUnderstander createTextUnderstander(Context context, InitListener initListener) {
        if (initListener != null) {
            initListener.onInit(0);
        }
        return new TextUnderstander();
    }

    public int understandText(final String text, final TextUnderstanderListener listener) {
        if (text == null || listener == null) {
            return 20009;
        }
        final String answer = understand(text);
        Microphone.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    listener.onResult(new UnderstanderResult(answer));
                }
            }
        }, 0);
        return 0;
    }

    public boolean destroy() {
        destroyed = true;
        return true;
    }

    private static String understand(String text) {
        try {
            JSONArray table = rules();
            for (int i = 0; i < table.length(); i++) {
                JSONObject rule = table.getJSONObject(i);
                JSONArray patterns = rule.getJSONArray("patterns");
                for (int j = 0; j < patterns.length(); j++) {
                    Matcher matcher = Pattern.compile(patterns.getString(j)).matcher(text);
                    if (matcher.matches()) {
                        JSONObject slots = fill(rule.getJSONObject("slots"), matcher);
                        return new JSONObject().put("rc", 0).put("service", rule.getString("service"))
                                .put("operation", rule.optString("operation", null)).put("text", text)
                                .put("semantic", new JSONObject().put("slots", slots)).toString();
                    }
                }
            }
            return new JSONObject().put("rc", 4).put("text", text).toString();
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("understanding.json", e);
        }
    }

    /** The template's "{group}" values take the group's text; a group that took nothing leaves its slot out. */
    private static JSONObject fill(JSONObject template, Matcher matcher) throws JSONException {
        JSONObject slots = new JSONObject();
        for (Iterator<String> keys = template.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = template.get(key);
            if (value instanceof JSONObject) {
                slots.put(key, fill((JSONObject) value, matcher));
            } else {
                String text = (String) value;
                if (text.startsWith("{")) {
                    try {
                        text = matcher.group(text.substring(1, text.length() - 1));
                    } catch (IllegalArgumentException noSuchGroup) {
                        text = null;
                    }
                }
                if (text != null && !text.isEmpty()) {
                    slots.put(key, text);
                }
            }
        }
        return slots;
    }

    private static synchronized JSONArray rules() throws IOException, JSONException {
        if (rules == null) {
            try (InputStream in = TextUnderstander.class.getResourceAsStream("understanding.json")) {
                rules = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("rules");
            }
        }
        return rules;
    }
}
