/*
 * Each flag compares the SDK level once, when the class loads, and then stays fixed for the whole
 * process. Callers test these flags instead of comparing version codes themselves.
 */
package util;

import android.os.Build;

/**
 * What the running platform offers or asks for.
 */
public final class Platform {

    /** Android 13 and later need the POST_NOTIFICATIONS runtime permission. */
    public static final boolean NOTIFICATION_PERMISSION_REQUIRED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;

    /** Android 5 and later can grant access to a document tree (ACTION_OPEN_DOCUMENT_TREE). */
    public static final boolean DOCUMENT_TREE_SUPPORTED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /** Android 11 and later ask the user's consent to delete media through MediaStore.createDeleteRequest. */
    public static final boolean DELETE_REQUEST_SUPPORTED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;

    private Platform() {
    }
}
