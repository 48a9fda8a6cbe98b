/*
 * Parses with the given pattern; when built with isLocal true, it retries a failed parse from the
 * same position with a pattern that has no milliseconds.
 */
package com.elvavo.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A SimpleDateFormat for the SDK's ISO dates. Lenient formats (isLocal) also read a date written
 * without milliseconds.
 */
public class ElvavoDateFormat extends SimpleDateFormat {

    private final boolean lenientInput;

    public ElvavoDateFormat(String pattern, Locale locale, boolean isLocal) {
        super(pattern, locale);
        this.lenientInput = isLocal;
    }

    @Override
    public Date parse(String text, ParsePosition pos) {
        int start = pos.getIndex();
        Date date = super.parse(text, pos);
        // Restoring the start index and clearing the error index lets the fallback begin fresh.
        if (date == null && lenientInput) {
            pos.setIndex(start);
            pos.setErrorIndex(-1);
            SimpleDateFormat withoutMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            // The quoted 'Z' is only a literal, so the copied time zone decides the instant.
            withoutMillis.setTimeZone(getTimeZone());
            date = withoutMillis.parse(text, pos);
        }
        return date;
    }
}
