/*
 * Tests MediaPickActivity end to end under Robolectric, with MediaStoreHost standing in for the
 * media store and media files generated by running ffmpeg directly. Each test inserts rows, starts
 * the picker through getMediaPickIntent and waits for the loader with rows. It then drives taps,
 * long presses, tab switches or faked activity results. The checks cover which intent the picker
 * starts, which result it sets and whether it finishes. setUp installs the provider and grants
 * storage access before any picker starts; the permission tests revoke it.
 */
package com.galvolix.mediapicker.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.galvolix.easypermissionsrequest.PermissionsRequestActivity;
import com.galvolix.host.Host;
import com.galvolix.host.MediaStoreHost;
import com.galvolix.videotogif.activity.ConvertActivity;
import com.galvolix.mediapicker.R;
import com.galvolix.mediapicker.view.adapter.VideosAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/**
 * The picker as ConvertActivity starts it (media type 0, a target class) and as a caller that
 * wants its result (type 1), over MediaStore rows for files made here with ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPickActivityTest {

    /**
     * Target class for picks: they are expected to arrive as an explicit intent to this class.
     */
    private static final Class<? extends Activity> TARGET = ConvertActivity.class;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Must run before the picker starts, because the loader queries the provider once the list
        // is shown.
        MediaStoreHost.install();
        // Granted only if the manifest requests them on the running SDK, as Host.grantRequested
        // does.
        Host.grantRequested(app, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void videosTabListsMediaStoreNewestFirstSearchesAndSendsPickToTarget() throws Exception {
        // date_added 100 against 200 makes City the newer row, so it must be listed first. The
        // returned file path is what a pick should carry.
        String older = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video("beach.mp4"), "Beach", 100);
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video("city.mp4"), "City", 200);
        Activity picker = Host.start(MediaPickActivity.getMediaPickIntent(app, 0, 0, TARGET, null, "banner"));
        // Waits until both the adapter count and the laid-out children reach 2.
        RecyclerView list = rows(picker, 2);

        assertEquals(Arrays.asList("City", "Beach"), Arrays.asList(title(list, 0), title(list, 1)));
        assertTrue(Host.visibleTexts(picker.getWindow().getDecorView()).containsAll(
                Arrays.asList("Videos", "Browse", "City", "Beach")));

        ((EditText) picker.findViewById(R.id.ed_search)).setText(" beach ");
        // " beach " has surrounding spaces and a lower-case first letter, yet the list is expected
        // to narrow to the Beach row alone.
        rows(picker, 1);
        // Clicking the remaining row should start TARGET with the older file's path as data and
        // leave the picker open.
        list.getChildAt(0).performClick();

        Intent started = shadowOf(picker).getNextStartedActivity();
        assertEquals(TARGET.getName(), started.getComponent().getClassName());
        assertEquals(older, started.getDataString());
        assertTrue(started.getBooleanExtra(MediaPickActivity.ARG_RETURN_DATA, false));
        assertFalse(picker.isFinishing());
    }

    @Test
    public void multiSelectSendsPathsInSelectionOrder() throws Exception {
        String a = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video("a.mp4"), "A", 100);
        String b = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video("b.mp4"), "B", 200);
        // The trailing true asks for multi-select, in the position where the other tests pass
        // "banner".
        Activity picker = Host.start(MediaPickActivity.getMediaPickIntent(app, 0, 0, TARGET, null, true));
        RecyclerView list = rows(picker, 2);

        // Long presses select child 1 (A, the older row) first, then child 0 (B), so the expected
        // order a, b follows selection order, not list order.
        list.getChildAt(1).performLongClick();
        list.getChildAt(0).performLongClick();
        // Lets the selection mode's menu be built before its done item is looked up in the decor
        // view.
        Host.idle(100);
        picker.getWindow().getDecorView().findViewById(R.id.mpick_action_done).performClick();

        Intent started = shadowOf(picker).getNextStartedActivity();
        // Several picks arrive as the string list extra "data", and the intent carries no data
        // URI.
        assertEquals(Arrays.asList(a, b), started.getStringArrayListExtra("data"));
        assertNull(started.getData());
    }

    @Test
    public void audioTypeListsAudioRefusesABrowsedVideoAndReturnsPickAsResult() throws Exception {
        // A one-second 440 Hz tone from ffmpeg's lavfi sine source.
        File wav = ffmpeg("tone.wav", "sine=frequency=440:duration=1");
        ContentValues extra = new ContentValues();
        // The artist is MediaStore's unknown marker, which the row is expected to show as
        // "Unknown".
        extra.put(MediaStore.Audio.Media.ARTIST, MediaStore.UNKNOWN_STRING);
        extra.put(MediaStore.Audio.Media.ALBUM, "Tones");
        String path = addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, wav, "Tone", 100, extra);
        // Media type 1 with false: the pick is returned as this activity's result instead of being
        // sent to a target.
        Activity picker = Host.start(MediaPickActivity.getMediaPickIntent(app, 1, 0, false));
        RecyclerView list = rows(picker, 1);

        assertTrue(Host.visibleTexts(list).containsAll(Arrays.asList("Tone", "Unknown", "Tones")));

        picker.findViewById(R.id.select_file).performClick();
        Intent chooser = shadowOf(picker).getNextStartedActivity();
        // Answers the browse chooser with a video file; the audio picker must show a dialog for it
        // and stay open.
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video("v.mp4"))));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(picker.isFinishing());

        // A row click then finishes the picker with RESULT_OK and the row's file path as data.
        list.getChildAt(0).performClick();

        ShadowActivity shadow = shadowOf(picker);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(path, shadow.getResultIntent().getDataString());
    }

    @Test
    public void browseResultIsPickedAndAMissingFileIsRefused() throws Exception {
        // The first row inserted into the fresh video table gets id 1, so this URI points at the
        // clip row added next.
        Uri row = Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1");
        String path = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video("clip.mp4"), "Clip", 100);
        Activity picker = Host.start(MediaPickActivity.getMediaPickIntent(app, 0, 0, TARGET, null, "banner"));
        rows(picker, 1);
        // Tab 1 holds the select_file button used below.
        tab(picker, 1);

        picker.findViewById(R.id.select_file).performClick();
        Intent chooser = shadowOf(picker).getNextStartedActivity();
        Intent getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals("video/*", getContent.getType());

        // A file URI for a path that was never created: the picker must show the not-found toast
        // and start nothing.
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(tmp.getRoot(), "gone.mp4"))));
        assertEquals(app.getString(R.string.mpick_file_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(picker).getNextStartedActivity());

        picker.findViewById(R.id.select_file).performClick();
        chooser = shadowOf(picker).getNextStartedActivity();
        // A content URI for the store row must be resolved to that row's file path and forwarded
        // to TARGET.
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(row));
        Intent started = shadowOf(picker).getNextStartedActivity();
        assertEquals(TARGET.getName(), started.getComponent().getClassName());
        assertEquals(path, started.getDataString());
    }

    @Test
    public void recordTabResultIsPicked() throws Exception {
        PackageManager pm = app.getPackageManager();
        // The record option needs the camera feature and an activity that answers
        // ACTION_VIDEO_CAPTURE; the ResolveInfo below supplies that activity.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Record";
        shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
        File recorded = video("recorded.mp4");
        Activity picker = Host.start(MediaPickActivity.getMediaPickIntent(app, 0, 0, TARGET, null, "banner"));
        tab(picker, 2);

        picker.findViewById(R.id.record).performClick();
        Intent chooser = shadowOf(picker).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // A file URI from the recorder is expected to be forwarded as its plain path.
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recorded)));

        Intent started = shadowOf(picker).getNextStartedActivity();
        assertEquals(TARGET.getName(), started.getComponent().getClassName());
        assertEquals(recorded.getPath(), started.getDataString());
    }

    @Test
    public void refusedStoragePermissionShowsMessageAndClosesPicker() throws Exception {
        // With both permissions denied, the picker must start its permission request screen
        // instead of loading rows.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity picker = Host.start(MediaPickActivity.getMediaPickIntent(app, 0, 0, TARGET, null, "banner"));
        Intent request = shadowOf(picker).getNextStartedActivity();
        assertEquals(PermissionsRequestActivity.class.getName(), request.getComponent().getClassName());

        PermissionsRequestActivity asker = (PermissionsRequestActivity) Host.start(request);
        String[] asked = shadowOf(asker).getLastRequestedPermission().requestedPermissions;
        // Both permissions are refused. The asker's RESULT_CANCELED is then fed back to the picker
        // as the result of its request.
        asker.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(asker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(asker).getResultCode());

        shadowOf(picker).receiveResult(request, shadowOf(asker).getResultCode(), null);
        assertEquals(app.getString(R.string.mpick_storage_permission_not_granted), ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void afterRecreationTabsReachTheShownPagesAndTheListKeepsItsLayout() throws Exception {
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video("a.mp4"), "A", 100);
        // The recreated picker must connect its tabs, pager and list to the pages actually shown,
        // not to those of the destroyed instance.
        Activity picker = Host.startAndRecreate(MediaPickActivity.class,
                MediaPickActivity.getMediaPickIntent(app, 0, 0, TARGET, null, "banner"));
        RecyclerView list = rows(picker, 1);
        EditText search = picker.findViewById(R.id.ed_search);
        search.setText("a");
        tab(picker, 1);
        // Switching tabs must clear the search field.
        assertEquals("", search.getText().toString());

        // Asking again for the list that is shown keeps the list.
        ((VideosAdapter) list.getAdapter()).changeLayout(list, 0);
        // Layout 0 is the one already shown, so the list must keep a layout manager that is not a
        // grid.
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void theStorageScreenRecreatedWhileThePromptShowsDoesNotAskAgain() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The picker's own PermissionsRequestActivity, not the library class imported above.
        Intent ask = new Intent(app, com.galvolix.mediapicker.view.activity.PermissionsRequestActivity.class)
                .putExtra("permissions", com.galvolix.mediapicker.view.activity.PermissionsRequestActivity.PERMISSION_STORAGE_GROUP)
                .putExtra("messages", new String[]{"Needed", "Settings"});
        // After recreation, no new permission request may be made while the first instance's
        // prompt is still showing.
        assertNull(shadowOf(Host.startAndRecreate(
                com.galvolix.mediapicker.view.activity.PermissionsRequestActivity.class, ask)).getLastRequestedPermission());
    }

    /** Waits for the loader's background query until the list shows the given number of rows. */
    private static RecyclerView rows(Activity picker, int count) throws InterruptedException {
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        // At most 400 rounds, each sleeping 30 ms of real time for the loader's background thread
        // and then idling the looper 50 ms to deliver its result.
        for (int i = 0; i < 400 && (list.getAdapter().getItemCount() != count || list.getChildCount() != count); i++) {
            Thread.sleep(30);
            Host.idle(50);
        }
        // If the loop ran out of rounds, this reports the child count that was reached.
        assertEquals(count, list.getChildCount());
        return list;
    }

    /** Taps the tab at the position and checks that the pager went there. */
    private static void tab(Activity picker, int position) {
        ((ViewGroup) ((ViewGroup) picker.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(position).performClick();
        // The tab strip's first child holds one view per page; running the looper lets the pager's
        // page change take effect.
        Host.idle(100);
        assertEquals(position, ((ViewPager) picker.findViewById(R.id.pager)).getCurrentItem());
    }

    private static String title(RecyclerView list, int row) {
        // Takes the row's second visible text as its title, which depends on the text order of the
        // row layout.
        return Host.visibleTexts(list.getChildAt(row)).get(1);
    }

    private File video(String name) throws Exception {
        // A one-second 64x48 test pattern at 5 fps keeps the files small.
        return ffmpeg(name, "testsrc=duration=1:size=64x48:rate=5");
    }

    private File ffmpeg(String name, String source) throws Exception {
        File out = new File(tmp.getRoot(), name);
        // -y overwrites an existing file and -v error limits ffmpeg's output to errors, which
        // inheritIO passes to the test log.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", source,
                out.getPath()).inheritIO().start();
        // ffmpeg must be on the PATH and exit with 0.
        assertEquals(0, p.waitFor());
        return out;
    }

    private String addMedia(Uri collection, File file, String title, long added) {
        return addMedia(collection, file, title, added, new ContentValues());
    }

    /** Inserts the row MediaStore's scanner would make for the file; returns its path. */
    private String addMedia(Uri collection, File file, String title, long added, ContentValues values) {
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Every row gets a 1000 ms duration, whatever the file holds.
        values.put(MediaStore.MediaColumns.DURATION, 1000);
        values.put(MediaStore.MediaColumns.DATE_ADDED, added);
        // Goes through the app's resolver, so the row lands in MediaStoreHost; callers compare
        // picks against the returned path, not the row URI.
        app.getContentResolver().insert(collection, values);
        return file.getPath();
    }
}
