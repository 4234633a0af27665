/*
 * Holds SDK level checks, evaluated once when the class loads, that decide which storage and media
 * permissions are requested.
 */
package versions;

import android.os.Build;

/**
 * Platform levels that change which permissions the app asks for.
 */
public final class SdkLevel {

    /** Android 13 and later ask for READ_MEDIA_* instead of the storage permissions. */
    public static final boolean hasMediaPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;

    /** Android 10 and later keep shared storage scoped. */
    public static final boolean hasScopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

    private SdkLevel() {
    }
}
