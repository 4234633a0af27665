/*
 * Runs a transparent screen that obtains a set of runtime permissions for a calling activity and
 * reports the outcome only through its result code: RESULT_OK when every requested permission is
 * granted, RESULT_CANCELED otherwise. Callers start it for a result with a permissions array and a
 * messages array, where index 0 is the rationale text and index 1 the text that points to
 * settings. onCreate picks one of three paths: ask the system directly, show the rationale dialog,
 * or show the settings dialog. The choice depends on whether a refusal was recorded before and
 * whether the system recommends a rationale. Refusals are remembered per permission in shared
 * preferences, written after each request and cleared once a permission is found granted, while
 * onResume, onRequestPermissionsResult and onActivityResult each re-check the permissions and
 * finish with the result.
 */
package com.galvolix.mediapicker.view.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.galvolix.mediapicker.R;

public class PermissionsRequestActivity extends AppCompatActivity {

    /**
     * Write and read external storage, the same pair that requestStoragePermissions and
     * hasStoragePermissions build inline.
     */
    public static final String[] PERMISSION_STORAGE_GROUP = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Intent extra keys; the messages array must hold at least two entries, because indexes 0 and
     * 1 are read.
     */
    private static final String KEY_PERMISSIONS = "permissions";
    private static final String KEY_MESSAGES = "messages";
    /**
     * Separate request codes let the permission prompt callback and the settings round trip be
     * told apart.
     */
    private static final int RC_PERMISSIONS = 1;
    private static final int RC_SETTINGS = 2;

    /**
     * Builds the same intent that requestPermissions starts; the caller must use
     * startActivityForResult to read the outcome.
     */
    public static Intent getLaunchIntent(Activity activity, String[] permissions, String[] messages) {
        return new Intent(activity, PermissionsRequestActivity.class)
                .putExtra(KEY_PERMISSIONS, permissions)
                .putExtra(KEY_MESSAGES, messages);
    }

    /**
     * A null activity is ignored silently; code is the request code the caller later receives in
     * its own onActivityResult.
     */
    public static void requestPermissions(final Activity activity, String[] permissions, String[] messages, int code) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, PermissionsRequestActivity.class)
                    .putExtra(KEY_PERMISSIONS, permissions)
                    .putExtra(KEY_MESSAGES, messages), code);
        }
    }

    public static void requestStoragePermissions(final Activity activity, String[] messages, int code) {
        requestPermissions(activity, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        }, messages, code);
    }

    /**
     * True only when both storage permissions are granted.
     */
    public static boolean hasStoragePermissions(Context context) {
        return hasPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Transparent window, so only the dialogs appear over the calling screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Defaults the result to canceled, so every early finish below reports failure unless
        // RESULT_OK is set later.
        setResult(Activity.RESULT_CANCELED);
        Intent intent = getIntent();
        String[] permissions = intent.getStringArrayExtra(KEY_PERMISSIONS);
        if (permissions == null) {
            finish();
            return;
        }
        // Already granted: finish with OK at once, without any prompt.
        if (hasPermissions(this, permissions)) {
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }
        String[] messages = intent.getStringArrayExtra(KEY_MESSAGES);
        // With fewer than two messages, the screen finishes canceled even though permissions are
        // still missing.
        if (messages == null || messages.length < 2) {
            finish();
            return;
        }
        boolean shouldShowRationale = shouldShowRequestPermissionRationale(this, permissions);
        // you are here means you don't have the permission granted
        // check if user denied permission before
        boolean isUserDeniedBefore = userDeniedPermissionsPreviously(permissions);
        // Example: a stored refusal plus a recommended rationale shows the rationale dialog; a
        // stored refusal with no permission warranting a rationale shows the settings dialog
        // instead of asking again.
        if (isUserDeniedBefore) { // if user denied
            if (shouldShowRationale) {
                showRelational(messages[0]);
            } else {
                // send user to settings screen
                onDeniedPermanently(messages[1]);
            }
        } else if (savedInstanceState == null) {
            // A screen recreated while the system prompt shows gets that prompt's result; a
            // second request would be answered at once as refused.
            makeRequestPermissions(permissions);
        }
    }

    /**
     * All or nothing: returns false at the first permission that is not granted, or when the check
     * throws; an empty list returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            int result;
            try {
                result = PermissionChecker.checkSelfPermission(context, permission);
            } catch (RuntimeException e) {
                return false;
            }
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True as soon as any one permission warrants a rationale; an empty list gives false.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String... permissions) {
        boolean shouldShowRationale = false;
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                shouldShowRationale = true;
                break;
            }
        }
        return shouldShowRationale;
    }

    /**
     * True if any permission has a stored refusal flag, stopping at the first one found; an empty
     * list gives false.
     */
    private boolean userDeniedPermissionsPreviously(String[] permissions) {
        boolean isDenied = false;
        for (String permission : permissions) {
            isDenied = isPermDenied(permission);
            if (isDenied) break;
        }
        return isDenied;
    }

    /**
     * The dialog cannot be dismissed, so the user must pick a button; grant re-reads the
     * permissions from the intent and asks the system again, while cancel finishes with the
     * default canceled result. The dialog is skipped once the activity is finishing.
     */
    private void showRelational(String msg) {
        if (!isFinishing()) {
            // no permission. show dialog explanation & request permissions
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(null)
                    .setMessage(msg)
                    .setPositiveButton(R.string.mpick_request_permission_grant, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final String[] permissions = getIntent().getStringArrayExtra(KEY_PERMISSIONS);
                            if (permissions == null) {
                                finish();
                                return;
                            }
                            makeRequestPermissions(permissions);
                        }
                    }).setNegativeButton(R.string.mpick_request_permission_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }).setCancelable(false).create();
            alertDialog.show();
        }

    }

    /**
     * The answer arrives in onRequestPermissionsResult under RC_PERMISSIONS.
     */
    private void makeRequestPermissions(final String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, RC_PERMISSIONS);
    }

    /**
     * Positive opens settings, and the outcome is handled in onActivityResult; cancel finishes
     * with the canceled result.
     */
    private void onDeniedPermanently(final String msg) {
        if (!isFinishing()) {
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(null)
                    .setMessage(msg)
                    .setPositiveButton(R.string.mpick_request_permission_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goToSettingsScreen();
                        }
                    }).setNegativeButton(R.string.mpick_request_permission_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }).setCancelable(false).create();
            alertDialog.show();
        }

    }

    /**
     * Opens this app's details page in system settings, falling back to the general settings
     * screen when nothing resolves that intent.
     */
    private void goToSettingsScreen() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        if (intent.resolveActivity(getPackageManager()) == null) {
            intent = new Intent(Settings.ACTION_SETTINGS);
        }
        startActivityForResult(intent, RC_SETTINGS);
    }

    /**
     * Covers returning from settings or from elsewhere: when the permissions are now granted,
     * clears the refusal flags and finishes with OK; otherwise the screen stays, along with any
     * dialog or pending prompt.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Skips the re-check after an early finish in onCreate, so the canceled result set there
        // stands.
        if (isFinishing()) {
            return;
        }
        String[] permissions = getIntent().getStringArrayExtra(KEY_PERMISSIONS);
        if (permissions == null) {
            finish();
            return;
        }
        if (hasPermissions(this, permissions)) {
            resetPermissionsState(permissions);
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void resetPermissionsState(String[] permissions) {
        for (String permission : permissions) {
            resetPermissionState(permission);
        }
    }

    /**
     * Flags live in the preferences file named after the package, under "denied_" plus the
     * permission name; a missing key reads as false.
     */
    private boolean isPermDenied(String permission) {
        return getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getBoolean("denied_" + permission, false);
    }

    private void saveUserDeniedPermission(String permission) {
        // commit writes synchronously, so the flag is stored before the next check reads it.
        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("denied_" + permission, true).commit();
    }

    private void resetPermissionState(String permission) {
        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().remove("denied_" + permission).commit();
    }

    /**
     * The outcome comes from fresh checks of the intent's permissions, not from grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == RC_PERMISSIONS) {
            String[] originPermissions = getIntent().getStringArrayExtra(KEY_PERMISSIONS);
            if (hasPermissions(this, originPermissions)) {
                resetPermissionsState(originPermissions);
                setResult(Activity.RESULT_OK);
            } else {
                // Read before the loop below writes new flags; afterwards it would be true after
                // any refusal.
                boolean isDeniedPreviously = userDeniedPermissionsPreviously(originPermissions);
                // Granted permissions lose their flag and still-missing ones gain it, so a partial
                // grant leaves flags only on the rest.
                for (String permission : originPermissions) {
                    if (hasPermissions(this, permission)) {
                        resetPermissionState(permission);
                        continue;
                    }
                    saveUserDeniedPermission(permission);
                }
                // Example: a first refusal (no earlier flags) where the system now recommends a
                // rationale shows the rationale dialog and keeps the screen open; a refusal after
                // flags existed finishes canceled, so the rationale appears at most once per round
                // of flags.
                if (!isDeniedPreviously && shouldShowRequestPermissionRationale(this, originPermissions)) {
                    showRelational(getIntent().getStringArrayExtra(KEY_MESSAGES)[0]);
                    return;
                }
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code from settings is ignored, and the permissions are re-checked directly.
        if (requestCode == RC_SETTINGS) {
            String[] originPermissions = getIntent().getStringArrayExtra(KEY_PERMISSIONS);
            if (hasPermissions(this, originPermissions)) {
                resetPermissionsState(originPermissions);
                setResult(Activity.RESULT_OK);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
            finish();
        }
    }
}
