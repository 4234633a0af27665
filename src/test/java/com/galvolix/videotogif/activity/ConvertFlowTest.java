/*
 * Runs the whole GIF conversion from the main screen to the report, with a real ffmpeg and a fake
 * media store, and checks the file it produces. setUp starts fresh process tracking, installs
 * ffmpeg and the media store, grants storage access and pins storage as the export dialog expects.
 * The @After step stops any ffmpeg still working on the temporary folder. The test moves from
 * screen to screen by taking each started intent with next and starting it, and feeds results back
 * by hand where the system would. It ends by running ffprobe on the output to confirm the size,
 * the frame count and the length.
 */
package com.galvolix.videotogif.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galvolix.fmpegmediaconverter.TestMedia;
import com.galvolix.fmpegmediaconverter.activity.ConvertReportActivity;
import com.galvolix.fmpegmediaconverter.activity.MultiConvertActivity;
import com.galvolix.fmpegmediaconverter.model.FFmpegProcess;
import com.galvolix.fmpegmediaconverter.service.MultiConvertService;
import com.galvolix.host.Host;
import com.galvolix.host.MediaStoreHost;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.savefiledialog.ExportFileDialog;
import com.galvolix.videotogif.R;
import com.galvolix.videotrimmer.VidTrimmer;
import com.galvolix.videotrimmer.view.RangeSeekBarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

/** Main → picker → ConvertActivity → trimmer → settings → export → palette and GIF passes → report. */
@RunWith(RobolectricTestRunner.class)
public class ConvertFlowTest {

    /**
     * Holds the generated source video; its root is also how leftover ffmpeg processes are found
     * after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestMedia.newProcess();
        Host.installFfmpeg(app);
        MediaStoreHost.install();
        Host.grantRequested(app, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The export dialogs keep the storage root they saw at class init; pin storage to it.
        ShadowEnvironment.setExternalStorageDirectory(ExportFileDialog.EXTERNAL_DIR.toPath());
        // Forces the explorer's static setup to run after storage is pinned.
        Class.forName("com.galvolix.directoryexplorer.ExplorerDialog");
    }

    @After
    public void stopLeftovers() {
        // a failed run must not leave its ffmpeg behind
        TestMedia.stopProcessesUsing(folder.getRoot());
    }

    /**
     * Takes the next started intent off the shadow's queue, so each call consumes one, and fails
     * unless it targets the expected class.
     */
    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void pick(Activity activity, int spinner, int item) {
        // The spinner opens an AlertDialog list, and the latest dialog is taken to be that one.
        activity.findViewById(spinner).performClick();
        Host.idle(250);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Indexes follow the list's order: in the test below, 5 gives 144p and 4 gives 10 fps.
        list.performItemClick(list.getChildAt(item), item, item);
        Host.idle(250);
    }

    /** The host's part: the system's player prepares the file and calls the view's listener. */
    private static void prepare(VideoView view, String path) throws Exception {
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        // Calls the listener the view set on itself, as the system would once playback is ready.
        shadowOf(view).getOnPreparedListener().onPrepared(player);
        Host.idle(50);
    }

    @Test
    public void pickedVideoTrimmedAndSetEndsAsAGifInTheReport() throws Exception {
        // A 3 s 320x240 clip; the row below makes it visible to the picker with the same 3000 ms
        // duration.
        File video = TestMedia.video(folder.getRoot(), "holiday.mp4", 3, "320x240", false);
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, video.getPath());
        row.put(MediaStore.MediaColumns.TITLE, "holiday");
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, video.getName());
        row.put(MediaStore.MediaColumns.SIZE, video.length());
        row.put(MediaStore.MediaColumns.DURATION, 3000);
        row.put(MediaStore.MediaColumns.DATE_ADDED, 100);
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);
        // Robolectric's player learns the clip's 3000 ms length only from this entry, and a
        // preparation delay of 0 lets it prepare at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));

        Activity main = Host.start(new Intent(app, MainActivity.class));
        main.findViewById(R.id.select_file).performClick();
        Host.idle(250);
        Activity first = Host.start(next(main, ConvertActivity.class));
        // Opened without a video, ConvertActivity closes itself and opens the picker instead.
        assertTrue(first.isFinishing());
        Activity picker = Host.start(next(first, MediaPickActivity.class));
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        // The picker loads its rows asynchronously, so this waits up to 10 s for the single
        // inserted video.
        TestMedia.await(() -> list.getChildCount() == 1, 10000);
        list.getChildAt(0).performClick();
        Intent picked = next(picker, ConvertActivity.class);
        // The picker answers by starting ConvertActivity again, with the flag set and the file
        // path as the data.
        assertTrue(picked.getBooleanExtra(MediaPickActivity.ARG_RETURN_DATA, false));
        assertEquals(video.getPath(), picked.getDataString());

        // FMCUtils.getFileInfo reads the file with ffmpeg, then the preview's player is given it
        Activity convert = Host.start(picked);
        VideoView preview = convert.findViewById(R.id.envv_video_loader);
        // File info is read with ffmpeg first, so the preview only gets a URI some time later.
        TestMedia.await(() -> shadowOf(preview).getVideoURIString() != null, 20000);
        prepare(preview, video.getPath());
        ShadowActivity.IntentForResult trim = shadowOf(convert).getNextStartedActivityForResult();
        // Request code of the trim step; receiveResult below answers this same request.
        assertEquals(1001, trim.requestCode);
        assertEquals(trim.intent, next(convert, VidTrimmer.class));

        Activity trimmer = Host.start(trim.intent);
        prepare(trimmer.findViewById(R.id.vtrim_video_loader), video.getPath());
        RangeSeekBarView thumbs = trimmer.findViewById(R.id.vtrim_timeLineBar);
        // Thumb positions are percentages of the 3000 ms clip: the end at 2550 ms is 85 and the
        // start at 1050 ms is 35.
        thumbs.seekThumb(1, 2550 * 100f / 3000);
        thumbs.seekThumb(0, 1050 * 100f / 3000);
        trimmer.findViewById(R.id.vtrim_btn_cut).performClick();
        assertTrue(trimmer.isFinishing());
        // Delivers the trimmer's result to ConvertActivity as the system would after the trimmer
        // finishes.
        shadowOf(convert).receiveResult(trim.intent, shadowOf(trimmer).getResultCode(), shadowOf(trimmer).getResultIntent());
        Host.idle(50);

        pick(convert, R.id.spinner_frame_size, 5);
        assertEquals("144p", ((TextView) convert.findViewById(R.id.frame_size)).getText().toString());
        pick(convert, R.id.spinner_frame_rate, 4);
        assertEquals("10 fps", ((TextView) convert.findViewById(R.id.frame_rate)).getText().toString());

        convert.findViewById(R.id.btn_convert).performClick();
        Host.idle(250);
        DialogFragment export = (DialogFragment) convert.getFragmentManager().findFragmentByTag("ExportFileDialog");
        // Confirms the default folder and name without changing them.
        export.getDialog().findViewById(R.id.done_action).performClick();
        // PaletteLoader's pass runs off the main thread and answers on the main looper
        TestMedia.await(() -> shadowOf(convert).peekNextStartedActivity() != null, 30000);
        Intent multi = next(convert, MultiConvertActivity.class);
        FFmpegProcess process = (FFmpegProcess) multi.getParcelableArrayExtra("ARG_MULTI_PROCESS_LIST")[0];
        // The output lands in VideoToGif under the pinned root.
        assertEquals(new File(ExportFileDialog.EXTERNAL_DIR, "VideoToGif").getPath(), new File(process.outPath).getParent());
        // The default name is the source title, a dash and digits.
        assertTrue(process.outPath, new File(process.outPath).getName().matches("holiday-\\d+\\.gif"));
        List<String> args = process.command.getCommand();
        // A start of 1050 ms becomes 00:00:01.050, and the length 2550 − 1050 = 1500 ms becomes
        // 1.5.
        assertEquals("00:00:01.050", args.get(args.indexOf("-ss") + 1));
        assertEquals("1.5", args.get(args.indexOf("-t") + 1));

        Activity progress = Host.start(multi);
        // The service is built from the intent the app started and given start id 1, so the
        // conversion runs inside the test.
        Robolectric.buildService(MultiConvertService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // The conversion runs ffmpeg for real, so this waits up to 60 s for the report screen to
        // be started.
        TestMedia.await(() -> shadowOf(progress).peekNextStartedActivity() != null, 60000);
        Activity report = Host.start(next(progress, ConvertReportActivity.class));
        Host.idle(100);
        RecyclerView results = report.findViewById(R.id.recycler_view);
        assertEquals(1, results.getAdapter().getItemCount());
        // The report lists exactly one entry, named as the output file.
        assertTrue(Host.visibleTexts(results).contains(new File(process.outPath).getName()));

        // 144p of a 4:3 video, 10 fps over the 1.5 s trim
        assertEquals("192,144,15,1.500000", exec("ffprobe", "-v", "error", "-count_frames", "-select_streams", "v:0",
                "-show_entries", "stream=width,height,nb_read_frames:format=duration", "-of", "csv=p=0:s=,",
                process.outPath).replaceAll("\\s+", ","));
    }

    private static String exec(String... cmd) throws Exception {
        // Error output is merged into the same stream, so a failing command's message reaches the
        // assertion.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Reading all the output before waitFor keeps the child from stalling on a full pipe.
        String out = new String(p.getInputStream().readAllBytes()).trim();
        // The output is the failure message, so a non-zero exit shows what the tool printed.
        assertEquals(out, 0, p.waitFor());
        return out;
    }
}
