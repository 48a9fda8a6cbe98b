package com.elvavo.json;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Recognises rich "json" message bodies: rows of EmbeddedJsonElement, written as a JSON array of
 * arrays of objects that each carry a "type" (see GiftNotification.getContentJson).
 */
public class ElvavoJsonMessageFactory {

    private ElvavoJsonMessageFactory() {
    }

    public static boolean isJsonMessage(String body) {
        if (TextUtils.isEmpty(body)) {
            return false;
        }
        String text = body.trim();
        if (!text.startsWith("[") || !text.endsWith("]")) {
            return false;
        }
        try {
            JsonNode rows = JsonMapper.getObjectMapper().readTree(text);
            if (!rows.isArray() || rows.size() == 0) {
                return false;
            }
            for (JsonNode row : rows) {
                if (!row.isArray()) {
                    return false;
                }
                for (JsonNode element : row) {
                    if (!element.isObject() || !element.has("type")) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
