/*
 * Renames single strings, and the keys of JSON objects, between full forms and short codes, using
 * one shared instance and fixed lookup tables. a and b go through DisplayNameStrings, c(String)
 * and d(String) through KeyStrings, and e and f through ProtocolStrings, one direction each. g and
 * h parse JSON text, rename keys at every depth through JsonKeyStrings (g toward codes, h back to
 * full keys) and serialize the result again. Values are never renamed, and text that fails the
 * shape check or parsing comes back as given.
 */
package com.elvavo.channel.mapping;

import com.elvavo.ElvavoLog;
import com.elvavo.json.JsonMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.jivesoftware.smack.maaii.d;

/**
 * KeyTranslator is used to re-name strings and Map keys.
 *
 */
public class KeyTranslator implements d {

    /**
     * A cheap shape check before parsing: the whole text must start and end with matching brackets
     * or braces, with DOTALL allowing newlines between them. Surrounding whitespace fails the
     * check, so " {}" comes back unchanged.
     */
    private static Pattern jsonPattern = Pattern.compile("^\\[.*?\\]$|^\\{.*?\\}$", Pattern.DOTALL);

    /**
     * Private, so the static instance below stays the only one.
     */
    private KeyTranslator() { }

    private static final KeyTranslator instance = new KeyTranslator();

    /**
     * Singleton instance
     */
    public static d getInstance() {
        return instance;
    }

    public static d getDefaultInstance() {
        return getInstance();
    }

    @Override
    public boolean c() {
        return false;
    }

    @Override
    public String a(String value) {
        // Lookup-or-keep: with no entry the input itself is returned, so unknown text passes
        // through. b, c, d, e and f follow the same rule with their own tables.
        String mappedValue = DisplayNameStrings.codesByValue.get(value);
        if (mappedValue != null) {
            return mappedValue;
        }

        return value;
    }

    @Override
    public String b(String value) {
        // Opposite direction to a, through valuesByCode.
        String unmappedValue = DisplayNameStrings.valuesByCode.get(value);
        if (unmappedValue != null) {
            return unmappedValue;
        }

        return value;
    }

    @Override
    public String c(String value) {
        String mappedValue = KeyStrings.codesByValue.get(value);
        if (mappedValue != null) {
            return mappedValue;
        }

        return value;
    }

    @Override
    public String d(String value) {
        String mappedValue = KeyStrings.valuesByCode.get(value);
        if (mappedValue != null) {
            return mappedValue;
        }

        return value;
    }

    /**
     * Maps a full protocol string to its code, e.g. "urn:elvavo" gives "k"; any other text, a code
     * included, is returned unchanged.
     */
    @Override
    public String e(String value) {
        String decodedValue = ProtocolStrings.codesByValue.get(value);
        if (decodedValue != null) {
            return decodedValue;
        }

        return value;
    }

    /**
     * Maps a code to its full protocol string, e.g. "k" gives "urn:elvavo"; unknown text is
     * unchanged.
     */
    @Override
    public String f(String value) {
        String encodedValue = ProtocolStrings.valuesByCode.get(value);
        if (encodedValue != null) {
            return encodedValue;
        }

        return value;
    }

    @Override
    public String g(final String json) {
        // Starts as the input, so every failure path returns the text unchanged.
        String output = json;
        try {
            if (jsonPattern.matcher(json).matches()) {
                LinkedHashMap<String, Object> obj = JsonMapper.getObjectMapper().readValue(json, LinkedHashMap.class);
                if (obj != null) {
                    LinkedHashMap<String, Object> encodedObj = renameKeys(obj, true);
                    output = JsonMapper.getObjectMapper().writeValueAsString(encodedObj);
                }
            }
        } catch (IOException e) {
            // Logged with the stack trace and swallowed, so the caller still gets the original
            // text.
            ElvavoLog.warnWithThrowable("", "string is not a JSON - " + json, e);
        }

        return output;
    }

    @Override
    public String h(final String json) {
        String output = json;
        try {
            if (jsonPattern.matcher(json).matches()) {
                LinkedHashMap<String, Object> obj = JsonMapper.getObjectMapper().readValue(json, LinkedHashMap.class);
                if (obj != null) {
                    LinkedHashMap<String, Object> decodedObj = renameKeys(obj, false);
                    output = JsonMapper.getObjectMapper().writeValueAsString(decodedObj);
                }
            }
        } catch (IOException e) {
            // The decode side logs at info level, without the exception.
            ElvavoLog.info("string is not a JSON - " + json);
        }

        return output;
    }

    /**
     * Returns a new map in the source's key order, with each key renamed where the table has an
     * entry; when encoding, a key with no entry stays as it is. If two keys end up with the same
     * name, the later entry overwrites the earlier one. Nested maps get renamed copies, while
     * lists are edited in place and then reused.
     */
    private LinkedHashMap<String, Object> renameKeys(
            LinkedHashMap<String, Object> obj, boolean isEncoding) {
        LinkedHashMap<String, Object> encodedObj = new LinkedHashMap<String, Object>();

        for (Map.Entry<String, Object> entry : obj.entrySet()) {
            String key = entry.getKey();
            Object value = obj.get(key);

            // map the key, keeping it when it has no mapping
            String encodedKey;
            if (isEncoding) {
                encodedKey = JsonKeyStrings.codesByValue.get(key);
            } else {
                encodedKey = JsonKeyStrings.valuesByCode.get(key);
            }
            if (encodedKey == null) {
                encodedKey = key;
            }

            // Only values that are a LinkedHashMap or a List are descended into; any other value
            // is copied as it is.
            if (value instanceof LinkedHashMap<?, ?>) {
                LinkedHashMap<String, Object> suObj = renameKeys((LinkedHashMap<String, Object>) value, isEncoding);
                encodedObj.put(encodedKey, suObj);
            } else if (value instanceof List) {
                renameKeysInList((List<Object>) value, isEncoding);
                encodedObj.put(encodedKey, value);
            } else {
                encodedObj.put(encodedKey, value);
            }
        }

        return encodedObj;
    }

    /**
     * Walks the list by index, swapping each map for its renamed copy and descending into nested
     * lists; scalars stay. The list passed in is changed.
     */
    private void renameKeysInList(List<Object> subKeys, boolean isEncoding) {
        for (int i = 0; i < subKeys.size(); i++) {
            Object subObj = subKeys.get(i);
            if (subObj instanceof LinkedHashMap<?, ?>) {
                subObj = renameKeys((LinkedHashMap<String, Object>) subObj, isEncoding);
                subKeys.set(i, subObj);
            } else if (subObj instanceof List<?>) {
                renameKeysInList((List<Object>) subObj, isEncoding);
            }
        }
    }
}
