/*
 * A ContentProvider under MediaStore's authority that keeps rows in an in-memory SQLite database,
 * with tables video and audio sharing one column set. Each request picks its table from the second
 * path segment, and a fourth segment marks a single-row URI. insert returns the collection URI
 * with the new id appended.
 */
package com.galvolix.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * The device's MediaStore, which Robolectric doesn't carry: the "media" provider over one SQLite
 * table per collection (content://media/external/{video,audio}/media[/id]), so that tests insert
 * rows for the files they make and the app queries them through its ContentResolver.
 */
public class MediaStoreHost extends ContentProvider {

    private static final String COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, title TEXT,"
            + " _display_name TEXT, mime_type TEXT, _size INTEGER, duration INTEGER, date_added INTEGER,"
            + " date_modified INTEGER, bucket_display_name TEXT, artist TEXT, album TEXT, album_id INTEGER";
    /**
     * SQLiteDatabase.create(null) opens an in-memory database, so its rows exist only as long as
     * this provider instance.
     */
    private SQLiteDatabase mDb;

    /** Registers the provider under the "media" authority. */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE video (" + COLUMNS + ")");
        mDb.execSQL("CREATE TABLE audio (" + COLUMNS + ")");
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() > 3;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        if (isItem(uri)) {
            // For a row URI, the caller's selection and arguments are replaced by the id match.
            selection = "_id=" + ContentUris.parseId(uri);
            args = null;
        }
        return mDb.query(table(uri), projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, so an insert into .../video/media comes
        // back as .../video/media/<id>.
        return ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Only the table is taken from the URI; rows are chosen by the selection alone.
        return mDb.update(table(uri), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return mDb.delete(table(uri), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
