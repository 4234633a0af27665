/*
 * Robolectric tests for DeleteFileActivity: each test starts it with an Intent whose "paths" extra
 * names files in a temporary folder, presses one button of the AlertDialog it shows, then checks
 * the disk, the result code, the "EXTRA_PATHS" result extra and the latest toast. open() and
 * click() call Host.idle after their step. After a confirm, awaitFinish polls until the activity
 * finishes, because the deletion runs off the main thread. After a cancel, the test checks the
 * result straight away with no polling.
 */
package com.ipaulpro.afilechooser.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.galvolix.host.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeleteFileActivityTest {

    /**
     * A new directory is made for each test and removed after it, so each test can create real
     * files and then check whether they were deleted.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity open(String... paths) {
        // The paths are sent as a String array under "paths". Because of varargs, a single path
        // still arrives as a one-element array.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeleteFileActivity.class)
                .putExtra("paths", paths);
        // setup() runs create, start, postCreate, resume and visible, so the dialog should already
        // be showing when click() looks for it.
        Activity activity = Robolectric.buildActivity(DeleteFileActivity.class, intent).setup().get();
        Host.idle(100);
        return activity;
    }

    private static void click(int button) {
        // This takes the last dialog shown anywhere. If the activity showed some other dialog
        // class, the cast fails before any button is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        Host.idle(100);
    }

    /** The deletion runs in the background; its result comes back on the main looper. */
    private static void awaitFinish(Activity activity) throws InterruptedException {
        // The loop runs up to 1000 rounds of a 20 ms sleep plus idling, so about 20 s of sleep
        // before the assertion below fails.
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            Thread.sleep(20);
            Host.idle(20);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletesTheConfirmedFilesAndReturnsThem() throws Exception {
        // Both files exist on disk before the activity opens, so the assertFalse checks below
        // prove the files were deleted.
        String[] paths = {folder.newFile("a.gif").getPath(), folder.newFile("b.gif").getPath()};
        Activity activity = open(paths);
        click(DialogInterface.BUTTON_POSITIVE);
        awaitFinish(activity);

        assertFalse(new File(paths[0]).exists());
        assertFalse(new File(paths[1]).exists());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // assertArrayEquals also checks order, so the returned paths must come back in the same
        // order as they were sent.
        assertArrayEquals(paths, shadowOf(activity).getResultIntent().getStringArrayExtra("EXTRA_PATHS"));
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMissingFileCountsAsDeleted() throws Exception {
        // This file is never created, yet the test expects RESULT_OK with the path still returned.
        String missing = new File(folder.getRoot(), "gone.gif").getPath();
        Activity activity = open(missing);
        click(DialogInterface.BUTTON_POSITIVE);
        awaitFinish(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertArrayEquals(new String[]{missing}, shadowOf(activity).getResultIntent().getStringArrayExtra("EXTRA_PATHS"));
    }

    @Test
    public void cancelKeepsTheFiles() throws Exception {
        File file = folder.newFile("keep.gif");
        Activity activity = open(file.getPath());
        click(DialogInterface.BUTTON_NEGATIVE);
        // With no awaitFinish here, the activity must already be finishing after click()'s single
        // Host.idle.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(file.exists());
    }
}
