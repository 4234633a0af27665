/*
 * Finishes at once with RESULT_OK when the platform flag says no notification permission is needed
 * or notifications are already on. Otherwise it shows a non-cancelable dialog whose negative
 * button finishes with RESULT_CANCELED and whose positive button requests the permission. Both
 * onResume and onActivityResult read the notification state again and finish with RESULT_OK once
 * it is on.
 */
package com.galvolix.videotogif.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import listener.ViewClickListener;
import util.Platform;

/**
 * Transparent {@link android.app.Activity} that asks the user for the <b>POST_NOTIFICATIONS</b> permission
 * and finishes with {@code RESULT_OK} once it is granted.
 */
public class PostNotificationGrantPermissionActivity extends AppCompatActivity {

    private static final int REQUEST_CODE_POST_NOTIFICATIONS = 100;

    /**
     * Reads whether the app's notifications are enabled rather than the permission state, so this
     * is already true when notifications are on before any request.
     */
    private boolean isNotificationPermissionGranted() {
        return NotificationManagerCompat.from(this).areNotificationsEnabled();
    }

    private void requestNotificationPermission() {
        // Request code 100 lets the result callbacks tell this request apart.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                REQUEST_CODE_POST_NOTIFICATIONS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code alone is not trusted; the notification state is read again before
        // reporting success.
        if (requestCode == REQUEST_CODE_POST_NOTIFICATIONS && isNotificationPermissionGranted()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The platform flag is checked first, so an older system finishes without reading the
        // notification state.
        if (!Platform.NOTIFICATION_PERMISSION_REQUIRED || isNotificationPermissionGranted()) {
            setResult(RESULT_OK);
            finish();
        } else {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(2131886286)
                    .setMessage(2131886285)
                    .setPositiveButton(2131886284, (dialog1, which) -> {
                    })
                    .setNegativeButton(2131886172, (dialog2, which) -> {
                        setResult(RESULT_CANCELED);
                        finish();
                    })
                    .setCancelable(false)
                    .create();
            // The positive button gets its own click handler so the dialog stays open while the permission is requested.
            dialog.setOnShowListener(dialog1 -> ((AlertDialog) dialog1).getButton(DialogInterface.BUTTON_POSITIVE)
                    .setOnClickListener(new ViewClickListener() {
                        @Override
                        public void onViewClick(View view) {
                            requestNotificationPermission();
                        }
                    }));
            dialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The isFinishing check stops a second setResult and finish after onCreate has already
        // finished. It also covers the return from the system permission prompt, because onResume
        // runs again when that prompt closes.
        if (!isFinishing() && isNotificationPermissionGranted()) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
