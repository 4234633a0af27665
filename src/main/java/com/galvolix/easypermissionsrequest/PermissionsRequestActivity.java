/*
 * Runs a transparent activity that asks for a set of runtime permissions and returns RESULT_OK or
 * RESULT_CANCELED to the fragment that started it. The permissions come from the "permissions"
 * extra, and the "messages" extra supplies a rationale text first and a settings text second.
 * Static helpers build the required list from the SDK level and mediaType and check grants.
 * Denials are remembered as "denied_" flags in private SharedPreferences: a permission denied
 * before gets a rationale or settings dialog instead of a direct request. Outcomes arrive in
 * onRequestPermissionsResult for request code 1, in onActivityResult for the settings screen under
 * code 2, and in onResume, which finishes with success whenever all permissions are already
 * granted.
 */
package com.galvolix.easypermissionsrequest;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import versions.SdkLevel;

public class PermissionsRequestActivity extends AppCompatActivity {

    /**
     * Static and shared by every caller in the process. A value other than 0 or 1 adds no media
     * permission on the two newer branches, which leaves the list empty there.
     */
    public static int mediaType;

    /**
     * Built on each call, so a change to mediaType (0 video, 1 audio) takes effect.
     */
    public static String[] getRequiredPermissions() {
        final List<String> requiredPermissionList = new ArrayList<>();
        // From this level, video also asks for user-selected visual media, so a partial pick can
        // count as success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (mediaType == 1)
                requiredPermissionList.add(Manifest.permission.READ_MEDIA_AUDIO);
            if (mediaType == 0) {
                requiredPermissionList.add(Manifest.permission.READ_MEDIA_VIDEO);
                requiredPermissionList.add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
            }
        } else if (SdkLevel.hasMediaPermissions) {
            if (mediaType == 1)
                requiredPermissionList.add(Manifest.permission.READ_MEDIA_AUDIO);
            if (mediaType == 0)
                requiredPermissionList.add(Manifest.permission.READ_MEDIA_VIDEO);
        }
        else {
            requiredPermissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            // Write access is added only when scoped storage is absent or the app still runs with
            // legacy external storage.
            if (!SdkLevel.hasScopedStorage || Environment.isExternalStorageLegacy())
                requiredPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return requiredPermissionList.toArray(new String[0]);
    }

    public static void start(Fragment fragment, String[] permissions, String[] rationaleMessages, int requestCode) {
        if (fragment != null) {
            // A null fragment starts nothing, and the result comes back to the fragment's
            // onActivityResult under requestCode.
            fragment.startActivityForResult(new Intent(fragment.getActivity(), PermissionsRequestActivity.class)
                    .putExtra("permissions", permissions)
                    .putExtra("messages", rationaleMessages), requestCode);
        }
    }

    /**
     * 1. Start permissions activity by
     *    {@link #requestRequiredPermissions(Fragment, String[], int)}
     * 2. Check result:
     * <pre>&#64;Override
     *protected void onActivityResult(int requestCode, int resultCode, Intent data) {
     *    if (requestCode == PERMISSION_REQUEST_CODE) {
     *        if (resultCode == RESULT_OK) {
     *            ...
     *        } else {
     *            ...
     *        }
     *    } else super.onActivityResult(requestCode, resultCode, data);
     *}</pre>
     */
    public static void requestRequiredPermissions(Fragment fragment, String[] rationaleMessages, int requestCode) {
        start(fragment, getRequiredPermissions(), rationaleMessages, requestCode);
    }

    public static boolean hasPermissions(@NonNull Context context, @NonNull String... permissions) {
        // An empty array skips the loop and returns true, so "nothing required" counts as granted.
        for (String permission : permissions){
            try {
                if (androidx.core.content.PermissionChecker.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return false;
            } catch (RuntimeException re) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasRequiredPermissions(@NonNull Context context) {
        return hasPermissions(context, getRequiredPermissions());
    }

    /**
     * Partial access, where the user picked only some media, also counts as having media
     * permissions when the required permissions ask for it.
     */
    public static boolean hasMediaPermissions(@NonNull Context context) {
        String[] requiredPermissions = getRequiredPermissions();
        if (hasPermissions(context, requiredPermissions)) return true;
        if (hasAskedPartialAccess(context, requiredPermissions)) return true;
        return false;
    }

    private static boolean hasAskedPartialAccess(@NonNull Context context, @NonNull String[] asked) {
        // Partial access counts only when user-selected media was among the asked permissions and
        // that permission alone is granted.
        return Arrays.asList(asked).contains(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                && hasPermissions(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
    }

    private void showRationaleDialog(@NonNull String rationaleMessage){
        // Does nothing once the activity is finishing, so no dialog is attached to a closing
        // window.
        if (isFinishing()) return;

        new AlertDialog.Builder(this)
                .setTitle(null)
                .setMessage(rationaleMessage)
                .setPositiveButton(permissionres.Strings.allow, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        String[] permissions =
                                getIntent().getStringArrayExtra("permissions");
                        if (permissions == null) {
                            finish();
                        } else {
                            requestPermissions(permissions);
                        }
                    }
                })
                .setNegativeButton(permissionres.Strings.cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .create().show();
    }

    private void showSettingsDialog(@NonNull String rationaleMessage){
        if (isFinishing()) return;

        new AlertDialog.Builder(this)
                .setTitle(null)
                .setMessage(rationaleMessage)
                .setPositiveButton(permissionres.Strings.settings, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        openAppSettings();
                    }
                })
                .setNegativeButton(permissionres.Strings.cancel, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .create().show();
    }

    private void openAppSettings() {
        try {
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri);
            // Code 2 makes onActivityResult recheck the grants when the user returns from
            // settings.
            startActivityForResult(intent, 2);
        } catch (ActivityNotFoundException e) {
            // Falls back to the general settings screen; if that is missing too, the activity
            // stays open with the dialog closed.
            try {
                Intent intent = new Intent("android.settings.SETTINGS");
                startActivityForResult(intent, 2);
            } catch (ActivityNotFoundException e2) {
            }
        }
    }

    private void clearDeniedFlag(@NonNull String permission) {
        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                .edit().remove("denied_" + permission)
                .commit();
    }

    private void clearDeniedFlags(@NonNull String[] permissions) {
        for (String permission : permissions)
            clearDeniedFlag(permission);
    }

    private void markPermissionDenied(@NonNull String permission) {
        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                .edit().putBoolean("denied_" + permission, true)
                .commit();
    }

    private boolean isPermissionDenied(@NonNull String permission) {
        return getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                .getBoolean("denied_" + permission,false);
    }

    private void requestPermissions(@NonNull String[] permissions) {
        // Code 1 is the value onRequestPermissionsResult checks before handling the result.
        ActivityCompat.requestPermissions(this, permissions, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            String[] permissions = getIntent().getStringArrayExtra("permissions");
            if (hasPermissions(this, permissions)) {
                clearDeniedFlags(permissions);
                setResult(RESULT_OK);
            } else setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == 1) {
            String[] permissionsToRequest =
                    getIntent().getStringArrayExtra("permissions");
            // Partial media selection is accepted as success where it was asked for.
            if (hasAskedPartialAccess(this, permissionsToRequest)) {
                clearDeniedFlags(permissionsToRequest);
                setResult(RESULT_OK);
            } else if (hasPermissions(this, permissionsToRequest)) {
                clearDeniedFlags(permissionsToRequest);
                setResult(RESULT_OK);
            } else {
                // Read before the loop below rewrites the flags, so it reflects only denials from
                // earlier runs.
                boolean anyPermissionDenied = anyPermissionDenied(permissionsToRequest);
                for (String permission : permissionsToRequest) {
                    if (hasPermissions(this, permission)) {
                        clearDeniedFlag(permission);
                    } else markPermissionDenied(permission);
                }
                // If a permission was denied on an earlier run, or the system will not show a
                // rationale, the result is cancelled. On a first denial where a rationale is
                // allowed, the dialog opens with messages[0] and the activity stays open to ask
                // again.
                if (anyPermissionDenied || !shouldShowRationale(this, permissionsToRequest))
                    setResult(RESULT_CANCELED);
                else {
                    showRationaleDialog(getIntent().getStringArrayExtra("messages")[0]);
                    return;
                }
            }
            finish();
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private boolean anyPermissionDenied(String[] permissions) {
        for (String permission : permissions)
            if (isPermissionDenied(permission)) return true;
        return false;
    }

    public static boolean shouldShowRationale(@NonNull Activity activity,
                                              @NonNull String... permissions) {
        for (String permission : permissions)
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) return true;
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on return from the settings screen or the system prompt, so grants made there
        // finish the activity with success.
        if (isFinishing()) return;

        String[] permissions =
                getIntent().getStringArrayExtra("permissions");
        if (permissions != null) {
            if (hasPermissions(this, permissions)) {
                clearDeniedFlags(permissions);
                setResult(RESULT_OK);
                finish();
            }
        } else finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The transparent window shows only the dialogs over the calling screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Cancelled is the default, so every early finish below reports failure unless success is
        // set later.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        String[] permissionsToRequest =
                intent.getStringArrayExtra("permissions");

        if (permissionsToRequest == null) {
            finish();
            return;
        }

        if (hasPermissions(this, permissionsToRequest)) {
            setResult(RESULT_OK);
            finish();
        } else {
            String[] rationaleMessages =
                    intent.getStringArrayExtra("messages");

            // Without both a rationale and a settings message, the activity finishes cancelled
            // without asking.
            if (rationaleMessages == null || rationaleMessages.length < 2)  finish();
            else {
                boolean showRationales =
                        shouldShowRationale(this, permissionsToRequest);

                // A permission flagged as denied before gets the rationale if the system still
                // allows one, otherwise the settings dialog with messages[1].
                if (anyPermissionDenied(permissionsToRequest)) {
                    if (showRationales) showRationaleDialog(rationaleMessages[0]);
                    else showSettingsDialog(rationaleMessages[1]);
                } else if (savedInstanceState == null) requestPermissions(permissionsToRequest);
            }
        }
    }
}
