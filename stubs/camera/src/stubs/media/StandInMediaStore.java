/*
 * Stands in for the device's media provider (MediaStore), which Robolectric lacks: image and video
 * rows under content://media/external/{images|video}/media[/id] in an SQLite database, with the
 * bucket columns derived from the file's folder and the file readable through the row's Uri.
 */
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class StandInMediaStore extends ContentProvider {
    private static final String COLUMNS = "(_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
            + " _display_name TEXT, description TEXT, datetaken INTEGER, date_modified INTEGER, date_added INTEGER,"
            + " mime_type TEXT, orientation INTEGER, _size INTEGER, width INTEGER, height INTEGER, latitude REAL,"
            + " longitude REAL, duration INTEGER, bucket_id INTEGER, bucket_display_name TEXT)";
    private SQLiteDatabase db;

    /** Registers the provider for the "media" authority; call once per test. */
    public static StandInMediaStore install() {
        return Robolectric.setupContentProvider(StandInMediaStore.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images " + COLUMNS);
        db.execSQL("CREATE TABLE video " + COLUMNS);
        return true;
    }

    /** content://media/external/images/media/7 → "images"; null for what it doesn't keep (e.g. thumbnails). */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3 || !"media".equals(segments.get(2))
                || !(segments.get(1).equals("images") || segments.get(1).equals("video"))) {
            return null;
        }
        return segments.get(1);
    }

    private static String where(Uri uri, String selection) {
        // The real provider wraps the caller's selection in parentheses; the app's album query relies on it.
        String id = uri.getPathSegments().size() > 3 ? "_id = " + ContentUris.parseId(uri) : null;
        String sel = selection == null ? null : "(" + selection + ")";
        return id == null ? sel : sel == null ? id : id + " AND " + sel;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Uris other than images or video media, such as audio or thumbnails, give a null cursor
        // here; the real provider answers them.
        return table(uri) == null ? null : db.query(table(uri), projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only bucket columns are derived; the real provider also fills others such as date_added
        // and notifies observers, which this stub never does.
        ContentValues row = new ContentValues(values);
        String data = values.getAsString("_data");
        if (data != null) {
            File folder = new File(data).getParentFile();
            row.put("bucket_display_name", folder.getName());
            row.put("bucket_id", folder.getAbsolutePath().toLowerCase().hashCode());
        }
        long id = db.insert(table(uri), null, row);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        // A collection Uri gets its first row's MIME type here, not the directory type the real
        // provider reports.
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
