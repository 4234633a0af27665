/*
 * Builds CursorLoaders over the external MediaStore tables for video and audio through one shared
 * query builder. Both get the same path selection, optional text filter and sort table; only the
 * URI and projection differ. The loader runs the query in the background and returns a cursor
 * whose columns follow the chosen projection.
 */
package com.galvolix.mediapicker.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

/**
 * MediaStore loaders for the video and audio pages. The column order of each projection is what
 * the fragments and adapters read by index.
 */
public class DataLoader {

    // 0 title, 4 path, 6 size, 7 duration, 9 id
    private static final String[] VIDEO_PROJECTION = {
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Video.Media._ID
    };

    // 0 title, 1 path, 2 artist, 3 album, 4 album id, 9 id
    private static final String[] AUDIO_PROJECTION = {
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.SIZE,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media._ID
    };

    // Indexes of mpick_sort_options: date added, name, size, duration.
    private static final String[] SORT_ORDERS = {
            MediaStore.MediaColumns.DATE_ADDED + " DESC",
            MediaStore.MediaColumns.TITLE + " COLLATE NOCASE ASC",
            MediaStore.MediaColumns.SIZE + " DESC",
            MediaStore.MediaColumns.DURATION + " DESC"
    };

    private DataLoader() {
    }

    public static Loader<Cursor> getVideoLoader(Context context, String filter, int sort) {
        return getLoader(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION, filter, sort);
    }

    public static Loader<Cursor> getAudioLoader(Context context, String filter, int sort) {
        return getLoader(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AUDIO_PROJECTION, filter, sort);
    }

    /**
     * Lists rows with a path; a non-empty filter keeps those whose title or file name contains
     * it. An unknown sort index falls back to the first order.
     */
    private static Loader<Cursor> getLoader(Context context, Uri uri, String[] projection, String filter, int sort) {
        // Rows without a file path are dropped from every list, filtered or not.
        String selection = MediaStore.MediaColumns.DATA + " IS NOT NULL";
        String[] args = null;
        if (!TextUtils.isEmpty(filter)) {
            // The filter is bound as an argument rather than joined into the SQL text; a % or _
            // inside it still acts as a LIKE wildcard.
            selection += " AND (" + MediaStore.MediaColumns.TITLE + " LIKE ? OR "
                    + MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?)";
            // Example: the filter "cat" becomes "%cat%", which also matches "Concatenate"; the
            // same pattern fills both placeholders.
            String like = "%" + filter + "%";
            args = new String[]{like, like};
        }
        // Example: sort 3 picks duration, longest first; -1 or 4 fall back to date added, newest
        // first.
        String order = SORT_ORDERS[sort >= 0 && sort < SORT_ORDERS.length ? sort : 0];
        return new CursorLoader(context, uri, projection, selection, args, order);
    }
}
