/*
 * Maps a path to its name, its extension, a MIME type and then a coarse media type, each step
 * building on the previous one, so every split happens at the last '/' and then at the last '.'.
 * Deleting walks folder trees depth first, and createDir makes any missing parents. getPath turns
 * a Uri into a filesystem path: file Uris directly, known document providers by authority and
 * document id, and any other content Uri by reading its _data column through getDataColumn. The
 * class holds no state, so calls need no order.
 */
package com.ipaulpro.afilechooser.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * File helpers of the file chooser: names, extensions, MIME and media types, deleting, folders and
 * the path behind a content Uri.
 */
public class FileUtils {

    /**
     * The TYPE_* values are what getFileType returns; anything that is not image, audio or video
     * is TYPE_OTHER.
     */
    public static final int TYPE_OTHER = 0;
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_VIDEO = 3;

    private FileUtils() {}

    /**
     * @return the extension with its dot (".mp4"), or "" when the name has none.
     */
    public static String getExtension(String path) {
        // A null path gives null, not "", so callers can tell "no path" apart from "no extension".
        if (path == null) {
            return null;
        }
        // Only the last segment is searched, so a dot in a folder name does not count: "/a.b/c"
        // gives "".
        String name = getNameWithExtension(path);
        int dot = name.lastIndexOf('.');
        // Only the last dot counts and it is kept: "clip.tar.gz" gives ".gz", and ".hidden" gives
        // ".hidden" itself.
        return dot >= 0 ? name.substring(dot) : "";
    }

    /**
     * @return the last segment of the path, "a.mp4" for "/x/a.mp4".
     */
    public static String getNameWithExtension(String path) {
        if (path == null) {
            return null;
        }
        // Only '/' separates. With no slash the whole string is the name, and a trailing slash
        // gives "".
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    /**
     * @return the MIME type for the file's extension, or null when it is unknown.
     */
    public static String getMimeType(File file) {
        String extension = getExtension(file.getName());
        // "" or a lone "." leaves nothing after the dot, so the lookup is skipped and null is
        // returned.
        if (TextUtils.isEmpty(extension) || extension.length() < 2) {
            return null;
        }
        // The dot is dropped and the rest is lowercased with a fixed English locale, so "CLIP.MP4"
        // looks up "mp4" on any device locale.
        return MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(extension.substring(1).toLowerCase(Locale.ENGLISH));
    }

    /**
     * @return 1 image, 2 audio, 3 video, from the file's MIME type; 0 for anything else.
     */
    public static int getFileType(String path) {
        // A null path is TYPE_OTHER, so the File constructor never sees null.
        if (path == null) {
            return TYPE_OTHER;
        }
        // Only the extension decides. The file is never opened and does not need to exist:
        // "/x/a.jpg" gives "image/jpeg" and TYPE_IMAGE.
        String mime = getMimeType(new File(path));
        if (mime == null) {
            return TYPE_OTHER;
        }
        // The checks only compare the MIME top-level type, so "audio/mpeg" and "audio/ogg" are
        // both TYPE_AUDIO.
        if (mime.startsWith("image/")) {
            return TYPE_IMAGE;
        }
        if (mime.startsWith("audio/")) {
            return TYPE_AUDIO;
        }
        if (mime.startsWith("video/")) {
            return TYPE_VIDEO;
        }
        return TYPE_OTHER;
    }

    /**
     * Deletes a file, or a folder with all it holds.
     *
     * @return true when nothing is left at the path.
     */
    public static boolean deleteFile(String path) {
        // A null or empty path returns false before anything touches the filesystem.
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        return deleteRecursive(new File(path));
    }

    /**
     * Deletes children before their folder, because a folder can only be deleted once it is empty.
     */
    private static boolean deleteRecursive(File file) {
        // A path that is already gone counts as deleted, so deleting twice still returns true.
        if (!file.exists()) {
            return true;
        }
        // listFiles is only called for folders and can still return null on an I/O error; then
        // only the entry itself is tried.
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                // A child's result is ignored. A child that stays behind shows up as the parent's
                // delete failing while the parent still exists.
                deleteRecursive(child);
            }
        }
        // True also when delete reports failure but the entry has vanished anyway.
        return file.delete() || !file.exists();
    }

    /**
     * @return true when the folder exists afterwards.
     */
    public static boolean createDir(File dir) {
        // An existing folder returns true without calling mkdirs. If a plain file sits at that
        // path, both checks fail and the result is false.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * @return an ACTION_GET_CONTENT intent for any openable file; callers set the type.
     */
    public static Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /**
     * @return the file path behind a file or content Uri (media store, downloads or external
     * storage documents, or any provider with a _data column), or null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file Uri already carries the path.
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Any scheme other than file or content has no path.
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        // Document ids have the form "<kind>:<rest>", which split breaks at every ':'.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String[] split = docId.split(":");
            switch (uri.getAuthority()) {
                case "com.android.externalstorage.documents":
                    // Only the primary volume maps to a path: "primary:DCIM/a.mp4" gives the
                    // external storage directory plus "/DCIM/a.mp4". Other volumes give null.
                    return split.length > 1 && "primary".equalsIgnoreCase(split[0])
                            ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
                case "com.android.providers.downloads.documents":
                    // A "raw:" id holds the path itself, so the first 4 characters are cut:
                    // "raw:/sdcard/Download/a.mp4" gives "/sdcard/Download/a.mp4".
                    if (docId.startsWith("raw:")) {
                        return docId.substring(4);
                    }
                    try {
                        // Any other downloads id must be a numeric row id, which is appended to
                        // the public downloads Uri. A non-numeric id throws NumberFormatException
                        // and gives null.
                        return getDataColumn(context, ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId)),
                                null, null);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                case "com.android.providers.media.documents":
                    // Media ids need both parts, "<kind>:<row id>". "image" with no id returns
                    // null.
                    if (split.length < 2) {
                        return null;
                    }
                    // "image" and "video" pick their own tables. Every other kind, "audio"
                    // included, uses the audio table.
                    Uri contentUri = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            : "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                // Other document providers give null, and the _data fallback below is not tried
                // for them.
                default:
                    return null;
            }
        }
        // A content Uri that is not a document Uri is queried directly for its _data column.
        return getDataColumn(context, uri, null, null);
    }

    /**
     * Reads the _data column of the first row matching the query, or null when there is no cursor,
     * no row or no such column.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] args) {
        final String column = MediaStore.MediaColumns.DATA;
        // try-with-resources closes the cursor on every return, and the query itself may return
        // null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection, args, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                // getColumnIndex returns -1 when the provider lacks the column, and that gives
                // null rather than an exception.
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (RuntimeException e) {
            // A provider error thrown as a runtime exception, such as a SecurityException for a
            // Uri the app may not read, gives the same null as "no path".
            return null;
        }
        return null;
    }
}
