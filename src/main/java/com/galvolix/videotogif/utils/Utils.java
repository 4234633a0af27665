/*
 * Holds static helpers with no shared state. They open a url in a browser with a toast as
 * fallback, format millisecond durations as clock text in UTC, and read a media file's title tag
 * with the file name as fallback.
 */
package com.galvolix.videotogif.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    /**
     * Opens the url in a browser; without one a toast shows the url instead.
     */
    public static void openUrl(Context context, String url) {
        // Any app that can view the parsed Uri may take it; only the case where none exists is
        // caught.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, url, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Formats a duration in milliseconds with the given pattern, in UTC so no zone offset is added:
     * "HH:mm:ss.SSS" and 1050 give "00:00:01.050".
     */
    public static String formatTime(String pattern, long milliSeconds) {
        // A new formatter on every call means no instance is shared between threads; PaletteLoader
        // calls this from a worker thread. HH wraps at 24 hours, so 25 hours print as "01".
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.ENGLISH);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(milliSeconds);
    }

    /**
     * The media's title tag, or the file name without its extension when it has none.
     */
    public static String retrieveMediaTitle(Context context, String path) {
        String title = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A bad or unreadable path makes setDataSource or extractMetadata throw a
            // RuntimeException, which only leaves the title null so the file-name fallback runs.
            retriever.setDataSource(path);
            title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        } catch (RuntimeException e) {
            title = null;
        } finally {
            try {
                // release runs in finally and its own failure is swallowed, so it cannot replace
                // the title already read.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        if (!TextUtils.isEmpty(title)) {
            return title.trim();
        }
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names that start with their only dot: "clip.mp4" gives "clip", "a.b.mp4"
        // gives "a.b", and ".mp4" stays ".mp4".
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
