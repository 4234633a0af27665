/*
 * Drives ExplorerDialog under Robolectric through its permission, unreadable-root and new-folder
 * paths, with external storage pinned to ExportFileDialog's root. setUp runs before each test. It
 * sets the shadow storage directory, loads ExplorerDialog, creates the root and builds the
 * AppCompatActivity whose fragment manager hosts the dialog. Each test grants or withholds storage
 * through Host and opens the dialog with show(). It then reads the outcome from the list adapter,
 * the dialog's views, the latest toast or the selected list that the callback fills.
 */
package com.galvolix.directoryexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galvolix.host.Host;
import com.galvolix.savefiledialog.ExportFileDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** ExplorerDialog shown as ExportFileDialog's "change folder" shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExplorerDialogTest.NullTextToast.class)
public class ExplorerDialogTest {

    /** Android takes makeText(context, null, duration) (the dialog sets the text later); Robolectric's shadow does not. */
    @Implements(Toast.class)
    public static class NullTextToast extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // A null text becomes the empty string before the stock shadow sees it. Any other text
            // passes through unchanged, so asserted toast texts keep their value.
            return ShadowToast.makeText(context, text == null ? "" : text, duration);
        }
    }

    /**
     * Passed both to Host.grantRequested and to onRequestPermissionsResult, so a result array
     * follows this order: read first, write second.
     */
    private static final String[] STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Rebuilt in setUp for every test. Its getFragmentManager hosts the dialog.
     */
    private Activity activity;
    /**
     * Shared by every test, which create, rename or delete entries under it, so each test must
     * leave it as a directory again.
     */
    private File root;
    /**
     * Directories the show() callback received, in order. JUnit makes a new test instance per
     * method, so each test starts with it empty.
     */
    private final List<File> selected = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Both dialogs keep the storage root they saw at class init; pin storage to it.
        root = ExportFileDialog.EXTERNAL_DIR;
        // Set before ExplorerDialog is loaded on the next line, so the root it captures at class
        // initialisation is this same directory.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        // Class.forName initialises the class now, after the storage directory is pinned, rather
        // than at its first use inside a test.
        Class.forName(ExplorerDialog.class.getName());
        // The false result when the folder already exists is ignored, so a root left by an earlier
        // test is fine.
        root.mkdirs();
        // setup() takes the activity through create, start and resume, so a dialog fragment can be
        // shown on it.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Shows the picker with null and 0 as its second and third arguments. The callback records
     * each chosen directory in selected. The 100 ms idle comes before callers query getDialog().
     */
    private ExplorerDialog show() {
        ExplorerDialog dialog = ExplorerDialog.show(activity.getFragmentManager(), null, 0,
                new ExplorerDialog.DirectorySelectionCallBack() {
                    @Override
                    public void onSelectedDir(File dir) {
                        selected.add(dir);
                    }
                });
        Host.idle(100);
        return dialog;
    }

    private static ListView list(ExplorerDialog dialog) {
        // R.id.list inside the shown dialog; its adapter count is the number of entries listed.
        return dialog.getDialog().findViewById(R.id.list);
    }

    /**
     * Depth-first search of a view tree that returns the first EditText found, or null when there
     * is none. createFolder dereferences the result, so the prompt must hold one.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private void createFolder(ExplorerDialog dialog, String name) {
        dialog.getDialog().findViewById(R.id.add_folder).performClick();
        Host.idle(100);
        // The most recently shown dialog, which is the name prompt only while nothing else opened
        // after the add_folder click.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(ask.getWindow().getDecorView()).setText(name);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
    }

    @Test
    public void anUnreadableRootShowsAnEmptyListInsteadOfLoopingForever() throws Exception {
        Host.grantRequested(activity, STORAGE);
        // The real root is moved aside and a plain file takes its name, so the root path exists
        // but is not a directory.
        File aside = new File(root.getPath() + ".aside");
        assertTrue(root.renameTo(aside));
        try {
            assertTrue(root.createNewFile());
            ExplorerDialog dialog = show();
            assertTrue(dialog.getDialog().isShowing());
            // The dialog stays up and simply lists nothing when the root is a file.
            assertEquals(0, list(dialog).getAdapter().getCount());
        } finally {
            root.delete();
            aside.renameTo(root);
        }
    }

    @Test
    public void withoutStoragePermissionItAsksAndADenialCloses() throws Exception {
        // mkdirs is false when Pictures already exists, hence the isDirectory fallback. The folder
        // guarantees that a granted listing has at least one entry.
        assertTrue(new File(root, "Pictures").mkdirs() || new File(root, "Pictures").isDirectory());
        ExplorerDialog dialog = show();
        // With no grant, showing the dialog is expected to launch the system permission request as
        // an activity for result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        // Nothing is listed until the permission arrives.
        assertEquals(0, list(dialog).getAdapter().getCount());

        Host.grantRequested(activity, STORAGE);
        dialog.onRequestPermissionsResult(1, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(list(dialog).getAdapter().getCount() > 0);

        // One denied entry is enough to close the dialog, even with the read permission granted.
        dialog.onRequestPermissionsResult(1, STORAGE,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        Host.idle(100);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void aNewFolderIsEnteredAndABadNameIsRefused() throws Exception {
        Host.grantRequested(activity, STORAGE);
        ExplorerDialog dialog = show();
        createFolder(dialog, "a:b");
        // A name containing ':' is refused with this toast, and no folder is created.
        assertEquals("Invalid folder name", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(root, "a:b").exists());

        createFolder(dialog, "Made");
        assertTrue(new File(root, "Made").isDirectory());
        // The newly created folder is entered, so its name becomes the shown folder name.
        assertEquals("Made", ((TextView) dialog.getDialog().findViewById(R.id.folder_name)).getText().toString());
        dialog.getDialog().findViewById(R.id.select).performClick();
        Host.idle(100);
        assertEquals(new File(root, "Made"), selected.get(0));
        // Choosing a folder also removes the fragment tagged ExplorerDialog.
        assertNull(activity.getFragmentManager().findFragmentByTag("ExplorerDialog"));
    }
}
