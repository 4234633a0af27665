/*
 * Picks the way a file can be deleted and carries it out. A plain filesystem delete comes first.
 * Only when that fails is the saved tree Uri read back from default shared preferences, and the
 * file is found inside that tree one path segment at a time. canDeleteDirectly and needsTreeAccess
 * judge only by path and folder permissions, without touching the file. getMediaUri finds a file's
 * MediaStore row by its exact absolute path.
 */
package util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;

/**
 * File deletion helpers for DeleteFileActivity: plain deletion, deletion through the document tree
 * the user granted (saved under "delete_file_tree_uri"), and MediaStore lookups.
 */
public final class FileHelper {

    private FileHelper() {
    }

    /**
     * Forwards to FileUtils.getPath, with the same null results.
     */
    public static String getPath(Context context, Uri uri) {
        return FileUtils.getPath(context, uri);
    }

    /**
     * True when the app may remove the file itself: its folder is writable.
     */
    public static boolean canDeleteDirectly(File file) {
        // getAbsoluteFile lets a relative path still find its folder. A root path has no parent,
        // so the result is false.
        File parent = file.getAbsoluteFile().getParentFile();
        return parent != null && parent.canWrite();
    }

    /**
     * True for a file on a removable volume (under /storage but not on primary external storage),
     * which the app can only write through a granted document tree.
     */
    public static boolean needsTreeAccess(Context context, File file) {
        String path = file.getAbsolutePath();
        // Compares path prefixes only: "/storage/sdcard1/a.mp4" is true, while a file under the
        // primary external storage directory is false.
        return path.startsWith("/storage/")
                && !path.startsWith(Environment.getExternalStorageDirectory().getPath());
    }

    /**
     * @return the MediaStore content Uri of the file, or null when MediaStore does not hold it.
     */
    public static Uri getMediaUri(Context context, File file) {
        // The "external" files table covers all media kinds, so one query finds images, audio and
        // video alike.
        Uri files = MediaStore.Files.getContentUri("external");
        try (Cursor cursor = context.getContentResolver().query(files, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // The row _id is appended to the files Uri, not to a table for one media kind.
                return ContentUris.withAppendedId(files, cursor.getLong(0));
            }
        } catch (RuntimeException e) {
            // A provider error gives the same null as "not in MediaStore".
            return null;
        }
        return null;
    }

    /**
     * Deletes the file, and where that fails, through the saved document tree of its volume.
     *
     * @return true when the file is gone.
     */
    public static boolean deleteFile(Context context, File file) {
        // Succeeds also when nothing was there to begin with, and then the tree is never
        // consulted.
        if (FileUtils.deleteFile(file.getAbsolutePath())) {
            return true;
        }
        String treeUri = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("delete_file_tree_uri", null);
        // With no tree ever saved, there is no other way to delete, so the result is false.
        if (TextUtils.isEmpty(treeUri)) {
            return false;
        }
        Uri tree = Uri.parse(treeUri);
        // A volume root tree has the document id "<volume>:"; the file's path on that volume is
        // what follows "/storage/<volume>/".
        String volume = DocumentsContract.getTreeDocumentId(tree).split(":")[0];
        String prefix = "/storage/" + volume + "/";
        String path = file.getAbsolutePath();
        // A file on another volume than the saved tree cannot be reached through it, so the result
        // is false without walking.
        if (!path.startsWith(prefix)) {
            return false;
        }
        DocumentFile document = DocumentFile.fromTreeUri(context, tree);
        // Walks the path below the volume root one name at a time: "/storage/V/DCIM/a.mp4" looks
        // up "DCIM" and then "a.mp4". Once a name is missing, document stays null for the rest of
        // the walk.
        for (String name : path.substring(prefix.length()).split("/")) {
            document = document == null ? null : document.findFile(name);
        }
        // Only the final document is deleted, and false means it was not found or the provider
        // refused.
        return document != null && document.delete();
    }
}
