/*
 * Stand-in for the device's media store, the provider behind MediaStore (authority "media"), which
 * Robolectric has not got. Images, image thumbnails and video are SQLite tables with the columns
 * that the image and video modules use; selections, arguments and sort orders go to SQLite as given.
 * An update that changes DISPLAY_NAME (without _data) renames each file in its folder and moves _data,
 * as the device's store does; a row whose new name is taken by another file is left as it is.
 * Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private static final String MEDIA_COLUMNS = MediaStore.MediaColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + MediaStore.MediaColumns.DATA + " TEXT, " + MediaStore.MediaColumns.TITLE + " TEXT, "
            + MediaStore.MediaColumns.DISPLAY_NAME + " TEXT, " + MediaStore.MediaColumns.SIZE + " INTEGER, "
            + MediaStore.MediaColumns.MIME_TYPE + " TEXT, " + MediaStore.MediaColumns.WIDTH + " INTEGER, "
            + MediaStore.MediaColumns.HEIGHT + " INTEGER, " + MediaStore.MediaColumns.DURATION + " INTEGER, "
            + MediaStore.MediaColumns.DATE_TAKEN + " INTEGER, " + MediaStore.MediaColumns.DATE_MODIFIED + " INTEGER, "
            + MediaStore.MediaColumns.BUCKET_ID + " TEXT, " + MediaStore.MediaColumns.BUCKET_DISPLAY_NAME + " TEXT, "
            + MediaStore.MediaColumns.IS_PENDING + " INTEGER DEFAULT 0";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (" + MEDIA_COLUMNS + ")");
        db.execSQL("CREATE TABLE video (" + MEDIA_COLUMNS + ")");
        db.execSQL("CREATE TABLE thumbnails (" + MediaStore.Images.Thumbnails._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + MediaStore.Images.Thumbnails.DATA + " TEXT, " + MediaStore.Images.Thumbnails.IMAGE_ID + " INTEGER, "
                + MediaStore.Images.Thumbnails.KIND + " INTEGER, " + MediaStore.Images.Thumbnails.WIDTH + " INTEGER, "
                + MediaStore.Images.Thumbnails.HEIGHT + " INTEGER)");
        return true;
    }

    /** content://media/VOLUME/images/media, .../images/thumbnails or .../video/media, each with an optional /ID. */
    private static String table(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // Only these three tables are served, and any other uri throws here, whereas the device's
        // store also answers uris for audio, files and downloads.
        switch (segments.get(1) + "/" + segments.get(2)) {
            case "images/media": return "images";
            case "images/thumbnails": return "thumbnails";
            case "video/media": return "video";
            default: throw new IllegalArgumentException("unknown uri " + uri);
        }
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() > 3;
    }

    private static String where(Uri uri, String selection) {
        if (!isItem(uri)) {
            return selection;
        }
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (!isItem(uri)) {
            return selectionArgs;
        }
        String[] args = selectionArgs == null ? new String[1] : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
        args[args.length - 1] = String.valueOf(ContentUris.parseId(uri));
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Rows with IS_PENDING set are returned like any other row here, whereas the device's
        // store leaves pending items out of a query unless the caller asks to match them.
        return db.query(table(uri), projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (name == null || values.containsKey(MediaStore.MediaColumns.DATA)) {
            return db.update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
        }
        int count = 0;
        try (Cursor rows = db.query(table(uri), new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA},
                where(uri, selection), whereArgs(uri, selectionArgs), null, null, null)) {
            while (rows.moveToNext()) {
                ContentValues moved = new ContentValues(values);
                if (!rows.isNull(1)) {
                    File file = new File(rows.getString(1));
                    File renamed = new File(file.getParentFile(), name);
                    if (!renamed.equals(file) && (renamed.exists() || !file.renameTo(renamed))) {
                        continue;
                    }
                    moved.put(MediaStore.MediaColumns.DATA, renamed.getPath());
                }
                count += db.update(table(uri), moved, MediaStore.MediaColumns._ID + " = ?", new String[]{rows.getString(0)});
            }
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only the rows are removed and the files named in _data stay on disk, whereas the
        // device's store deletes a media item's file along with its row.
        return db.delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every uri, where the device's store gives a MIME type for its
        // collections and items.
        return null;
    }
}
