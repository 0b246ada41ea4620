package com.alsaren.util;

import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Pair;

/**
 * Column reads that return the value with its column index; the value is "" or 0 where the column
 * is missing (index -1) or NULL.
 */
public class CursorUtil {

    public static Pair<String, Integer> getStringValue(Cursor cursor, String column) {
        return getStringValue(cursor, cursor.getColumnIndex(column));
    }

    public static Pair<String, Integer> getStringValue(Cursor cursor, int index) {
        String value = index < 0 || cursor.isNull(index) ? "" : cursor.getString(index);
        return new Pair<>(value, index);
    }

    public static Pair<Long, Integer> getLongValue(Cursor cursor, String column) {
        return getLongValue(cursor, cursor.getColumnIndex(column));
    }

    public static Pair<Long, Integer> getLongValue(Cursor cursor, int index) {
        long value = index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
        return new Pair<>(value, index);
    }

    /**
     * date_taken in milliseconds, or else date_modified, which is in seconds.
     */
    public static long queryMediaDateTimeMilliseconds(Cursor cursor) {
        long taken = getLongValue(cursor, MediaStore.MediaColumns.DATE_TAKEN).first;
        if (taken > 0) {
            return taken;
        }
        return getLongValue(cursor, MediaStore.MediaColumns.DATE_MODIFIED).first * 1000;
    }
}
