/*
 * Text helpers for dates, digit checks, null strings and durations.
 */
package com.alsaren.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtils {

    public static String getDateFormatted(long milliseconds) {
        // Uses the device's default time zone, so the same instant prints differently in different
        // zones.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(milliseconds));
    }

    public static boolean isNumeric(String text) {
        // Only ASCII digits count, so "" and "-5" both give false.
        return text != null && text.matches("[0-9]+");
    }

    public static String NullToEmptyString(String text) {
        return text == null ? "" : text;
    }

    /**
     * "HH:mm:ss" from seconds.
     */
    public static String formatDuration(long seconds) {
        // Hours do not wrap: 3725 gives "01:02:05" and 90000 gives "25:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
