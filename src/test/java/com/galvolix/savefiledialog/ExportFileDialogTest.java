/*
 * Drives the export dialog the way the GIF converter opens it, under Robolectric, and checks the
 * OutFile it hands to its callback. setUp pins external storage to the root the dialog captured
 * and loads the folder explorer so it captures the same root. It also makes a Movies/Gifs tree and
 * clears the app's preferences, so a folder remembered by an earlier test cannot leak in. Each
 * test opens the dialog, edits the folder or name fields and presses done. It then reads the path,
 * name, title and artist gathered in results, one entry per confirmed dialog, in order.
 */
package com.galvolix.savefiledialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galvolix.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** ExportFileDialog shown as ConvertActivity.showSaveDialog shows it, with ExplorerDialog for the folder. */
@RunWith(RobolectricTestRunner.class)
public class ExportFileDialogTest {

    /**
     * Activity whose fragment manager hosts both the export dialog and the explorer; built fresh
     * for every test.
     */
    private Activity activity;
    private File root;
    /**
     * Every OutFile passed to the callback, in the order the dialogs were confirmed; a test that
     * confirms twice reads index 0 and then 1.
     */
    private final List<OutFile> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Both dialogs keep the storage root they saw at class init; pin storage to it.
        root = ExportFileDialog.EXTERNAL_DIR;
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        // Loading the class here runs its static setup now, after storage is pinned, so the
        // explorer sees the same root as the export dialog.
        Class.forName("com.galvolix.directoryexplorer.ExplorerDialog");
        // Passes whether the folders are made now or were already left by an earlier test.
        assertTrue(new File(root, "Movies/Gifs").mkdirs() || new File(root, "Movies/Gifs").isDirectory());
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Clears the preferences file named after the package; the first test shows the dialog
        // reopens in the last chosen folder, so without this a test could start in another test's
        // folder.
        activity.getSharedPreferences(activity.getPackageName(), 0).edit().clear().commit();
        Host.grantRequested(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The call ConvertActivity.showSaveDialog makes. */
    private DialogFragment showAsConvertActivity(String baseName) {
        // Default folder VideoToGif under the captured root; the dialog shows it relative to that
        // root as "/VideoToGif/".
        File path = new File(ExportFileDialog.EXTERNAL_DIR, "VideoToGif");
        ExportFileDialog.show(activity.getFragmentManager(), path.getPath(), "", baseName, "gif", 0,
                new ExportFileDialog.ExportCallBack() {
                    @Override
                    public void onFileInfoSet(OutFile file) {
                        results.add(file);
                    }
                });
        Host.idle(100);
        return shown("ExportFileDialog");
    }

    private DialogFragment shown(String tag) {
        DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        // Null both when the fragment is gone and when its dialog is no longer showing, so
        // assertNull covers either way of dismissing.
        return f != null && f.getDialog() != null && f.getDialog().isShowing() ? f : null;
    }

    private static String text(DialogFragment f, int id) {
        return ((TextView) f.getDialog().findViewById(id)).getText().toString();
    }

    private static void click(DialogFragment f, int id) {
        f.getDialog().findViewById(id).performClick();
        Host.idle(100);
    }

    private static List<String> folders(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are File objects; only their names are compared.
            names.add(((File) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    private static void open(ListView list, String name) {
        int i = folders(list).indexOf(name);
        assertTrue(name + " listed", i >= 0);
        // Clicks by position with no row view; the position is passed as the id too.
        list.performItemClick(null, i, i);
        Host.idle(100);
    }

    @Test
    public void chosenFolderAndTypedNameGiveThatPath() {
        DialogFragment export = showAsConvertActivity("clip-1");
        assertEquals("/VideoToGif/", text(export, R.id.directory));
        assertEquals(".gif", text(export, R.id.format));
        assertEquals("clip-1", text(export, R.id.file_name));

        click(export, R.id.change_folder);
        DialogFragment explorer = shown("ExplorerDialog");
        assertNotNull(explorer);
        ListView list = explorer.getDialog().findViewById(com.galvolix.directoryexplorer.R.id.list);
        assertTrue(folders(list).contains("VideoToGif"));
        open(list, "Movies");
        // Opening Movies lists only its child Gifs and puts the current folder's name in the
        // header.
        assertEquals("[Gifs]", folders(list).toString());
        assertEquals("Movies", text(explorer, com.galvolix.directoryexplorer.R.id.folder_name));
        // Back returns to the parent listing, where Movies is offered again.
        click(explorer, com.galvolix.directoryexplorer.R.id.back);
        assertTrue(folders(list).contains("Movies"));
        open(list, "Movies");
        open(list, "Gifs");
        // Selecting while inside Gifs closes the explorer and sets the export dialog's folder to
        // /Movies/Gifs/.
        click(explorer, com.galvolix.directoryexplorer.R.id.select);
        assertNull(shown("ExplorerDialog"));
        assertEquals("/Movies/Gifs/", text(export, R.id.directory));

        ((EditText) export.getDialog().findViewById(R.id.file_name)).setText("  holiday ");
        // The title field is reached through more options, so that is opened before typing into
        // it.
        click(export, R.id.more_options);
        ((EditText) export.getDialog().findViewById(R.id.ed_title)).setText("Beach");
        click(export, R.id.done_action);
        assertNull(shown("ExportFileDialog"));
        assertEquals(1, results.size());
        OutFile out = results.get(0);
        // The spaces around "  holiday " are dropped and .gif is added, in the chosen folder.
        assertEquals(new File(root, "Movies/Gifs/holiday.gif").getAbsolutePath(), out.path);
        assertEquals("holiday.gif", out.name);
        assertEquals("Beach", out.title);
        // No artist was typed, so it comes back as an empty string.
        assertEquals("", out.artist);

        // The next dialog opens in the folder chosen last.
        assertEquals("/Movies/Gifs/", text(showAsConvertActivity("clip-2"), R.id.directory));
    }

    @Test
    public void namesAreMadeFreeAndSafeAndAnEmptyOneTakesTheDefault() throws Exception {
        assertTrue(new File(root, "VideoToGif").mkdirs() || new File(root, "VideoToGif").isDirectory());
        assertTrue(new File(root, "VideoToGif/taken.gif").createNewFile());
        DialogFragment export = showAsConvertActivity("taken");
        // taken.gif already exists in the folder, so the offered name gets the suffix 1.
        assertEquals("taken1", text(export, R.id.file_name));

        ((EditText) export.getDialog().findViewById(R.id.file_name)).setText("a/b:c");
        click(export, R.id.done_action);
        // The slash and the colon in a/b:c each become an underscore.
        assertEquals(new File(root, "VideoToGif/a_b_c.gif").getAbsolutePath(), results.get(0).path);

        export = showAsConvertActivity("clip");
        ((EditText) export.getDialog().findViewById(R.id.file_name)).setText(" ");
        // Taken before the click so the default name, a millisecond time, can be checked to be no
        // earlier than it.
        long before = System.currentTimeMillis();
        click(export, R.id.done_action);
        String name = results.get(1).name;
        assertTrue(name, name.matches("\\d+\\.gif"));
        // Drops the four characters of .gif and reads the rest as a number.
        assertTrue(name, Long.parseLong(name.substring(0, name.length() - 4)) >= before);
        assertEquals(new File(root, "VideoToGif/" + name).getAbsolutePath(), results.get(1).path);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFolderOutsideStorageIsTheFolderOfTheOutFile() {
        // A folder in app storage, outside the external root, so the dialog shows it as a full
        // absolute path.
        File dir = new File(activity.getFilesDir(), "out");
        ExportFileDialog.show(activity.getFragmentManager(), dir.getPath(), "own", "n", "gif", 0,
                new ExportFileDialog.ExportCallBack() {
                    @Override
                    public void onFileInfoSet(OutFile file) {
                        results.add(file);
                    }
                });
        Host.idle(100);
        DialogFragment export = shown("ExportFileDialog");
        assertEquals(dir.getAbsolutePath() + "/", text(export, R.id.directory));
        // The long path does not fit the layout's two lines, so it is cut and ends in "...".
        TextView shownDir = export.getDialog().findViewById(R.id.directory);
        // The cut text is checked only after this draw, which lays the view out under native
        // graphics.
        shownDir.draw(new Canvas(Bitmap.createBitmap(shownDir.getWidth(), 200, Bitmap.Config.ARGB_8888)));
        assertTrue(text(export, R.id.directory).endsWith("..."));
        click(export, R.id.done_action);
        // Although the shown folder text was cut, the returned path is still the full one in that
        // folder.
        assertEquals(new File(dir, "n.gif").getAbsolutePath(), results.get(0).path);
    }
}
