/*
 * Checks the screen that asks for permission to post notifications and reports the outcome as its
 * result. With notifications off it shows an "Allow notifications" dialog. Allow requests
 * POST_NOTIFICATIONS and finishes with OK only at a later resume that finds notifications on and
 * the permission granted. Cancel finishes with CANCELED, and with notifications already on the
 * screen finishes with OK at once.
 */
package com.galvolix.videotogif.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PostNotificationGrantPermissionActivityTest {

    /**
     * Kept so tests can drive pause and resume, which is when the screen checks again.
     */
    private ActivityController<PostNotificationGrantPermissionActivity> controller;
    private AlertDialog dialog;

    private void notificationsEnabled(boolean enabled) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Sets whether the notification manager reports notifications as enabled, separately from
        // the runtime permission granted below.
        shadowOf(manager).setNotificationsEnabled(enabled);
    }

    @Before
    public void openWithNotificationsOff() {
        notificationsEnabled(false);
        controller = Robolectric.buildActivity(PostNotificationGrantPermissionActivity.class).setup();
        Host.idle(100);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Allow notifications", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void allowAsksForPostNotificationsAndReturnsOkOnceGranted() {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        Activity activity = controller.get();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The dialog stays while the system prompt is up; refused, nothing is returned yet.
        assertTrue(dialog.isShowing());
        // A resume with notifications still off leaves the screen open.
        controller.pause().resume();
        assertFalse(activity.isFinishing());

        notificationsEnabled(true);
        // Both the enabled switch and the grant are set before the next resume.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        controller.pause().resume();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void cancelReturnsCanceled() {
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle(100);
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
    }

    @Test
    public void finishesWithOkAtOnceWhenNotificationsAreAllowed() {
        notificationsEnabled(true);
        // A second activity built after notifications are on; it finishes during setup without any
        // click.
        Activity activity = Robolectric.buildActivity(PostNotificationGrantPermissionActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
