/*
 * Resolves a content Uri to a file path by reading the "_data" column of its first row, and falls
 * back to the Uri's own path when the query returns no cursor or no row.
 */
package com.pelvovel.goldcamera.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class FileUtils {

    public static String getRealPathFromUri(Uri uri, Context context) {
        String[] projection = new String[]{"_data"};
        String path = uri.getPath();
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    path = cursor.getString(cursor.getColumnIndex(projection[0]));
                }
            } finally {
                // Closing in finally releases the cursor even when reading the column throws.
                cursor.close();
            }
        }
        return path;
    }
}
