/*
 * Tries a fixed list of SimpleDateFormat patterns in order, strictly, and returns the first result
 * that consumes the whole trimmed text.
 */
package com.mivorio.dev381207.app648057;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads the date texts of tracks: the RFC 822 dates of RSS feeds, ISO 8601 dates, and plain years.
 */
public final class DateParser {

    /**
     * The first pattern that parses the entire text wins, so the variants with a numeric zone (Z)
     * are tried before the named-zone ones (zzz).
     */
    private static final String[] PATTERNS = {
        "EEE, d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm:ss zzz",
        "EEE, d MMM yyyy HH:mm Z",
        "EEE, d MMM yyyy HH:mm zzz",
        "d MMM yyyy HH:mm:ss Z",
        "d MMM yyyy HH:mm:ss zzz",
        "EEE, d MMM yyyy",
        "d MMM yyyy",
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm",
        "yyyy-MM-dd",
        "yyyy-MM",
        "yyyy"
    };

    private DateParser() {
    }

    /**
     * @param text date text (may be null)
     * @return the date, or null if the text is none of the known forms
     */
    public static Date parse(final String text) {
        if (text == null) {
            return null;
        }
        final String trimmed = text.trim();
        for (final String pattern : PATTERNS) {
            // A new formatter is made per pattern and call because SimpleDateFormat keeps mutable
            // state. Locale.US makes day and month names match in English.
            final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Non-lenient parsing rejects out-of-range fields, such as month 13, instead of
            // rolling them into the next year.
            format.setLenient(false);
            // Patterns with no zone field are read as UTC, so a bare yyyy-MM-dd text gives
            // midnight UTC rather than device-local midnight.
            if (pattern.indexOf('Z') < 0 && pattern.indexOf('z') < 0 && pattern.indexOf('X') < 0) {
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            final ParsePosition position = new ParsePosition(0);
            final Date date = format.parse(trimmed, position);
            // parse stops at the first character it cannot match and still returns a date. The
            // index check therefore rejects texts with anything left over.
            if (date != null && position.getIndex() == trimmed.length()) {
                return date;
            }
        }
        return null;
    }
}
