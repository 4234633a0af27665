/*
 * Static helpers that a fragment uses in order: check whether permissions are already granted,
 * request the missing ones, then pass the results from onRequestPermissionsResult to
 * verifyPermissions. Below Android 6 the check always passes and the request does nothing, so no
 * callback arrives there.
 */
package com.galvolix.directoryexplorer.helper;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.PermissionChecker;

/**
 * Runtime permission checks and requests for ExplorerDialog (a framework Fragment).
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    /** True when every permission is granted; before Android 6 they were granted at install. */
    public static boolean hasSelfPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // Stops at the first permission that is not granted; an empty list counts as all granted.
        for (String permission : permissions) {
            if (PermissionChecker.checkSelfPermission(context, permission) != PermissionChecker.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Asks the system; the answer comes to the fragment's onRequestPermissionsResult. */
    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        // Fragment.requestPermissions exists only from API 23, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragment.requestPermissions(permissions, requestCode);
        }
    }

    /** True when the request returned results and all of them are granted. */
    public static boolean verifyPermissions(int... grantResults) {
        // An empty result array means the request gave no answer, so it counts as refused rather
        // than granted.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
