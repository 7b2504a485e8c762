package com.soltenia.artflow;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Content resolver queries.
 */
public final class ContentUtils {

    private ContentUtils() {}

    public static final class Query {

        private Query() {}

        /**
         * The string in the given column of the first row, or null when the query gives no row
         * or fails.
         */
        public static String queryForString(Context context, Uri uri, String column) {
            try (Cursor cursor = context.getContentResolver().query(uri, new String[] {column},
                    null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (RuntimeException e) {
                // Unknown columns and unreadable Uris give no type.
            }
            return null;
        }
    }
}
