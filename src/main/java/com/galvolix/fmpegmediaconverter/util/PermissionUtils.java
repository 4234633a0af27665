/*
 * Checks only; asking the user for the permission is left to the caller. On API 29 and below the
 * answer reflects the grant at the moment of the call, so check again before each write.
 */
package com.galvolix.fmpegmediaconverter.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class PermissionUtils {

    /**
     * Whether output may be written to shared storage: WRITE_EXTERNAL_STORAGE up to API 29 (the
     * manifest asks for it only there); later levels need no permission for it.
     */
    public static boolean hasStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
