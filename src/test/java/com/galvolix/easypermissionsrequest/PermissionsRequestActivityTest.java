/*
 * Exercises PermissionsRequestActivity, which asks for the permissions in its "permissions" extra
 * and ends with RESULT_OK or RESULT_CANCELED. Along the way it shows the "messages" texts as a
 * rationale or a settings prompt. Each test opens the activity with open() and plays the system's
 * answer, either by calling onRequestPermissionsResult directly or by clicking the shown
 * AlertDialog. It then checks isFinishing and the result code. Grants and rationale flags are set
 * on the shadow application and package manager. The static mediaType outlives a test, so the test
 * that changes it restores it.
 */
package com.galvolix.easypermissionsrequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galvolix.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionsRequestActivityTest {

    private static final String CAMERA = Manifest.permission.CAMERA;
    /**
     * Index 0 is the rationale text and index 1 the settings prompt, as the shownDialog calls
     * check.
     */
    private static final String[] MESSAGES = {"Needed to record", "Allow it in settings"};

    /**
     * Public and static with an implicit no-argument constructor, as the fragment manager needs,
     * and records the last onActivityResult it received.
     */
    public static class AskingFragment extends Fragment {
        int requestCode = -1;
        /**
         * -2 matches neither RESULT_OK (-1) nor RESULT_CANCELED (0), so an unchanged value means
         * no result arrived.
         */
        int resultCode = -2;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private PermissionsRequestActivity open(Intent intent) {
        // setup() runs create through resume. The idle that follows lets queued main-thread work
        // run before callers inspect the activity.
        PermissionsRequestActivity activity =
                Robolectric.buildActivity(PermissionsRequestActivity.class, intent).setup().get();
        Host.idle(100);
        return activity;
    }

    private static Intent askIntent() {
        // The extras keyed "permissions" and "messages" carry the CAMERA request and both texts.
        return new Intent(RuntimeEnvironment.getApplication(), PermissionsRequestActivity.class)
                .putExtra("permissions", new String[]{CAMERA}).putExtra("messages", MESSAGES);
    }

    /**
     * Asserts that the newest dialog is showing the given text in android.R.id.message, and
     * returns it so the caller can click a button.
     */
    private static AlertDialog shownDialog(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void startFromFragmentAsksAndReturnsGrantedToTheFragment() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AskingFragment fragment = new AskingFragment();
        // commitNow attaches the fragment synchronously, so start(fragment, ...) below runs
        // against an added fragment.
        host.getSupportFragmentManager().beginTransaction().add(fragment, "asking").commitNow();

        PermissionsRequestActivity.start(fragment, new String[]{CAMERA}, MESSAGES, 7);
        // The launch is recorded on the host activity, since a fragment starts activities through
        // its host.
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        PermissionsRequestActivity activity = open(request);
        // Opening the activity with no rationale due sends the system request for CAMERA straight
        // away.
        assertEquals(CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Granting in the shadow app before the simulated answer keeps any later permission check
        // in agreement with it.
        shadowOf(app).grantPermissions(CAMERA);
        activity.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Feeding the activity's result back to the host routes it to the fragment. Request code 7
        // arrives there intact and resultCode becomes -1.
        shadowOf(host).receiveResult(request, shadowOf(activity).getResultCode(), null);
        assertEquals(7, fragment.requestCode);
        assertEquals(Activity.RESULT_OK, fragment.resultCode);
    }

    @Test
    public void refusalShowsRationaleThenCancelsAndAnotherRefusalLeadsToSettings() {
        // A rationale is due for CAMERA, so a denial should lead to MESSAGES[0] rather than
        // straight to cancel.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        PermissionsRequestActivity activity = open(askIntent());
        activity.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // A first refusal with a rationale due keeps the activity open behind the rationale.
        assertFalse(activity.isFinishing());
        // The negative button on the rationale gives up.
        shownDialog(MESSAGES[0]).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle(100);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // Denied before and no rationale due any more: only the settings path is left.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
        activity = open(askIntent());
        // Null means no system request was made on this open; the settings prompt came first.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shownDialog(MESSAGES[1]).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());

        // Refused in settings too: cancelled; granted there: OK.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // The permission is still denied after returning from settings, so the result is
        // cancelled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        activity = open(askIntent());
        shownDialog(MESSAGES[1]).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(app).grantPermissions(CAMERA);
        // The settings screen returns RESULT_CANCELED, yet the outcome is OK. The result follows
        // the permission, now granted, not the code that settings returns.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void partialPhotoAccessGrantsOnlyWhatAsksForItAndMediaTypeChoosesThePermissions() {
        // Only READ_MEDIA_VISUAL_USER_SELECTED is granted, and CAMERA itself is denied below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        PermissionsRequestActivity activity = open(askIntent());
        activity.onRequestPermissionsResult(1, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // That media grant does not turn the refused CAMERA request into success.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // mediaType is static and would leak into later tests, hence the finally that puts back 0.
        PermissionsRequestActivity.mediaType = 1;
        try {
            // With mediaType 1, the visual-media grant alone is not enough; adding
            // READ_MEDIA_AUDIO makes hasRequiredPermissions true.
            assertFalse(PermissionsRequestActivity.hasMediaPermissions(app));
            shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
            assertTrue(PermissionsRequestActivity.hasRequiredPermissions(app));
        } finally {
            PermissionsRequestActivity.mediaType = 0;
        }
    }

    @Test
    public void aScreenRecreatedWhileThePromptShowsDoesNotAskAgain() {
        // Recreating while the system prompt is up must not issue a second request, and must not
        // finish the activity.
        PermissionsRequestActivity activity = Host.startAndRecreate(PermissionsRequestActivity.class, askIntent());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(activity.isFinishing());
    }
}
